package com.fenlerel.msdict.activation;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends one verification request on its own thread; listener callbacks run on that thread.
 */
public class VoucherVerifier extends Thread
{
    /** The voucher service; the licence server stand-in (stubs/) listens here. */
    public static String serviceUrl = System.getProperty("msdict.voucher.url", "http://localhost:18463/voucher_verify.php");

    private Context context;

    private ActivationListener listener;
    private String key;
    private String imei;
    private String hash;
    private String pid;
    private String siteId;
    private boolean check;

    /**
     * volatile because cancel() is called from another thread.
     */
    private volatile boolean cancelled;
    private boolean pending;

    public VoucherVerifier(Context context, ActivationListener listener,
                        String key, String imei, String hash, int pid, int siteId,
                        boolean check)
    {
        this.context = context;
        this.listener = listener;
        this.key = key;
        this.imei = imei;
        this.hash = hash;
        // Sent as plain decimal text.
        this.pid = new Integer(pid).toString();
        this.siteId = new Integer(siteId).toString();
        this.check = check;
    }

    private void reportResult(int resultCode)
    {
        if (this.listener != null)
            this.listener.onResult(resultCode);
    }

    private void verify() throws IOException
    {
        String devType = Build.DEVICE!=null?Build.DEVICE:"";
        String devMau = Build.MANUFACTURER!=null?Build.MANUFACTURER:"";
        
        // serviceUrl becomes part of the format string, so a literal '%' in it must be written as
        // "%%".
        String url = String.format(serviceUrl + "?key=%1$s&PID=%2$s&SiteID=%3$s&platform=16&device=%4$s&manufacturer=%5$s",
                                java.net.URLEncoder.encode(this.key, "UTF-8"),
                                java.net.URLEncoder.encode(this.pid, "UTF-8"),
                                java.net.URLEncoder.encode(this.siteId, "UTF-8"),
                                java.net.URLEncoder.encode(devType, "UTF-8"),
                                java.net.URLEncoder.encode(devMau, "UTF-8"));

        if (this.imei != null)
            url = url + "&imei=" + java.net.URLEncoder.encode(this.imei, "UTF-8");

        if (hash != null)
            url = url + "&hash=" + java.net.URLEncoder.encode(this.hash, "UTF-8");

        if (this.check)
            url = url + "&check=true";

        HttpGet get = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();

        HttpResponse response = client.execute(get);
        // Cleared only once a body byte is read, so a non-2xx status or a missing entity ends in
        // onError.
        this.pending = true;

        if ((response.getStatusLine().getStatusCode() / 100) == 2)
        {
            HttpEntity entity = response.getEntity();
            if (entity != null)
            {
                InputStream instream = entity.getContent();
                // Only the first byte of the body is the result: -1 for an empty body, and any
                // non-digit byte is passed on as is.
                int resp = instream.read();
                try
                {
                    instream.close();
                }
                catch (IOException e)
                { }
                this.pending = false;

                // A body starting "3" reports 3; one starting "A" reports 65.
                if ((resp >= '0') && (resp <= '9'))
                    resp = resp - '0';

                if (!this.cancelled)
                    reportResult(resp);
            }
        }

        // Cancellation suppresses both the result and the error.
        if (this.pending && !cancelled)
        {
            if (this.listener != null)
                this.listener.onError(new NetworkErrorException("Activation failed."));
        }
    }

    public void cancel()
    {
        this.cancelled = true;
    }

    @Override
    public void run()
    {
        // Resets cancelled, so a cancel() made before the thread starts has no effect.
        this.cancelled = false;
        this.pending = false;
        try
        {
            verify();
        }
        catch (Throwable e)
        {
            if (!this.cancelled)
                if (this.listener != null)
                    this.listener.onError(e);
        }
    }

}
