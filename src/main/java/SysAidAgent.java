/**
 * Entry point that passes the command-line arguments to MacSysAidAgent.service.
 */
public class SysAidAgent
{
	public static void main(String[] args)
	{
		MacSysAidAgent.service(args);
	}
}
