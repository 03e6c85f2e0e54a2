package AltaVia;

public abstract interface KeyOptionsListener extends FtpServerLogger
{
}
