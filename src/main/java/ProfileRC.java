/*
 * Looks up display strings in the profile resource bundle for the default locale, loaded once when
 * the class initializes.
 */
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ProfileRC
{
    static
    {
        try
        {
            resources = ResourceBundle.getBundle("profile", Locale.getDefault());
        }
        catch (MissingResourceException mre)
        {
            System.err.println("profiled.properties not found");
        }
    }

    public static String getResString(String key)
    {
        // A missing bundle or key yields ??? instead of an exception.
        if (resources == null)
            return("???");

        try
        {
            return resources.getString(key);
        }
        catch (MissingResourceException mre)
        {
            return("???");
        }
    }



    private static ResourceBundle resources;
}
