/*
 * Empty interface that only inherits what FtpServerLogger declares.
 */
package AltaVia;

public interface KeyOptionsListener extends FtpServerLogger
{
}
