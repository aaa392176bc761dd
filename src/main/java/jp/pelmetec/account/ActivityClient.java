/*
 * Signs in to a web account with a mail address and password and returns its parsed activity page,
 * or null on any failure. get fetches the sign-in page and scrapes its form action and input
 * fields. It then posts those fields together with the credentials and expects a redirect.
 * Finally, it follows the first Location header and hands the page body to Activity.factory. Every
 * request goes through the single HttpClient created in the constructor, so session cookies from
 * the sign-in carry over to the final fetch.
 */
package jp.pelmetec.account;

import com.amazonaws.auth.AWSCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ActivityClient {

    private AWSCredentials cred;
    private HttpClient client;
    /**
     * The system property "login.endpoint" replaces this default start address when set.
     */
    private static String LOGIN_ENDPOINT
        = "https://www.amazon.com/ap/signin?"
        + "_encoding=UTF8&openid.assoc_handle=aws"
        + "&openid.return_to=https%3A%2F%2Faws-portal.amazon.com"
        + "%2Fgp%2Faws%2Fdeveloper%2Faccount%2Findex.html%3Fie%3D"
        + "UTF8%26action%3Dactivity-summary"
        + "&openid.mode=checkid_setup&openid.ns=http%3A%2F%2Fspecs.openid."
        + "net%2Fauth%2F2.0"
        + "&openid.claimed_id=http%3A%2F%2Fspecs.openid.net%2Fauth%2F2.0%2"
        + "Fidentifier_select"
        + "&openid.pape.max_auth_age=3600&siteState=&pageId=aws.ssop"
        + "&openid.pape.preferred_auth_policies=http%3A%2F%2Fschemas.openid."
        + "net%2Fpape%2Fpolicies%2F2007%2F06%2Fmulti-factor-physical"
        + "&marketplaceId=ATVPDKIKX0DER&accountStatusPolicy=P1"
        + "&openid.ns.pape=http%3A%2F%2Fspecs.openid.net%2Fextensions%2Fpape"
        + "%2F1.0&openid.identity=http%3A%2F%2Fspecs.openid.net%2Fauth"
        + "%2F2.0%2Fidentifier_select&authCookies=1";

    public ActivityClient(MailPassAWSCredentials cred) {
        this.cred = cred;
        // The connection manager lets the client be reused across the three sequential requests of
        // get.
        this.client =  new DefaultHttpClient(new ThreadSafeClientConnManager());
    }

    public Activity get() {
        HttpGet http = new HttpGet(System.getProperty("login.endpoint", LOGIN_ENDPOINT));
        try {
            HttpResponse response = client.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != HttpStatus.SC_OK) {
                // The body is consumed before returning so that the pooled connection is released.
                EntityUtils.consume(response.getEntity());
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = new String();
            // Each line is matched separately, and only a line with an input whose name comes
            // before its value matches; a repeated name keeps the last value.
            Pattern formPattern = Pattern.compile(".*?<input.*?name=\"(.*?)\".*?value=\"(.*?)\".*");
            Pattern actionPattern = Pattern.compile(".*?<form.*?action=\"(.*?)\".*");
            String action = new String();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Map<String, String> hash = new HashMap<String, String>();
            while((line = reader.readLine()) != null) {
                Matcher m = formPattern.matcher(line);
                if(m.matches()) {
                    hash.put(m.group(1), m.group(2));
                    continue;
                }
                m = actionPattern.matcher(line);
                if(m.matches())
                    action = m.group(1);

            }
            // These entries go in after scraping, so they replace any same-named fields taken from
            // the page. The credentials' key id and secret hold the mail address and password.
            hash.put("email", cred.getAWSAccessKeyId());
            hash.put("password", cred.getAWSSecretKey());
            hash.put("appAction", "SIGNIN");
            for(Entry<String, String> pair : hash.entrySet()) {
                NameValuePair val = new BasicNameValuePair(pair.getKey(), pair.getValue());
                params.add(val);
            }
            // With no form action found there is nowhere to post, so the method reports on stdout
            // and gives up.
            if(action.equals("")) {
                System.out.print("##[Activity.get()]"+"::");
                System.out.println("action is blank");
                return null;
            }

            HttpPost post = new HttpPost(action);
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            EntityUtils.consume(response.getEntity());
            // Only a 3xx redirect counts as a successful sign-in; any other status, including 200,
            // yields null.
            if(!(300 <= statusCode && statusCode < 400))
                return null;

            ClientConnectionManager manager = client.getConnectionManager();
            manager.closeExpiredConnections();
            Header[] headers = response.getHeaders("location");
            // The method returns during the first iteration, so only the first Location header is
            // used; with no header, control reaches the final null return.
            for(Header header : headers) {
                String location = header.getValue();
                http = new HttpGet(location);
                response = client.execute(http);
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                line = new String();
                StringBuilder all = new StringBuilder();
                // readLine strips line breaks, so the page becomes a single line, which lets
                // Activity's row pattern span what were separate source lines.
                while((line = reader.readLine()) != null)
                    all.append(line);
                return Activity.factory(all);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

}
