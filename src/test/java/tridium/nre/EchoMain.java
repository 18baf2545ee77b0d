package tridium.nre;

/**
 * A main class for the start test: prints its arguments,
 * the platform and a system property from the home.
 */
public class EchoMain
{
  public static void main(String[] args)
  {
    System.out.println("platform=" + Nre.platform().getClass().getName());
    System.out.println("connectionTimeout=" + Nre.getProperty("connectionTimeout", null));
    System.out.println("timeZone=" + java.util.TimeZone.getDefault().getID());
    for(int i=0; i<args.length; ++i) System.out.println("arg" + i + "=" + args[i]);
  }
}
