package com.fenlerel.msdict.activation;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ActivationFlag
{
    /**
     * True when the private file ".activated" can be opened; any I/O error other than a missing
     * file also counts as activated.
     */
    public static boolean isActivated(Context c)
    {
        try
        {
            FileInputStream f = c.openFileInput(".activated");
            f.close();
            return true;
        }
        catch (java.io.FileNotFoundException e)
        {
            return false;
        }
        catch (IOException e)
        {
            return true;
        }
    }
}
