package AltaVia;

/**
 * The remoting server, which answers SQL clients in the MySQL protocol: the settings its sessions share.
 */
class RemotingServer
{
	final ServerOptions config;

	RemotingServer(ServerOptions config)
	{
		this.config = config;
	}
}
