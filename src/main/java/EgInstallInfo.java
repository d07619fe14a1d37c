public class EgInstallInfo
{
    // The install folder is the system property eg.install.dir, or the working directory.
    public static String getInstallDir()
    {
        // Read on every call, so a property set later takes effect.
        return System.getProperty("eg.install.dir", System.getProperty("user.dir"));
    }
}
