/*
 * Finds the device's country code from its public IP through web services and caches the result
 * under "ip_address_server" in the default SharedPreferences. getCountryCode is the entry point:
 * it tries each geolocation URL in turn and calls lookupCountryCode only if none of them gives a
 * code. lookupCountryCode first gets the public IP, then asks a lookup service, and falls back to
 * the ipApiUrls list with the IP appended. Every call blocks on network I/O, and the result is
 * null when all sources fail.
 */
package gr.quaribex.app.utaxi;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

public class IpLookup {
    /**
     * Tried in order until one returns a non-empty first line, which is taken as the public IP.
     */
    private static String[] ipServices = {"https://checkip.amazonaws.com","https://api.ipify.org", "https://api.my-ip.io/ip"};
    private static String[] ipApiUrls = {"http://ip-api.com/json/"};
    private static String[] geoUrls = {"https://geolocation-db.com/json/", "http://ip-api.com/json/"};

    /**
     * Needs a non-empty IP, otherwise it returns null without further requests. The first lookup
     * response is read as JSON whose "country" value is itself a JSON string holding "iso_code".
     * Only an empty or failed response switches to the ipApiUrls fallback; a non-empty response
     * that fails to parse leaves the result null.
     */
    private static String lookupCountryCode() {
        String ip = null;
        String countryCode = null;
        for (int i=0; i<ipServices.length; i++) {
            try {
                URL urlIp = new URL(ipServices[i]);
                ip = readFirstLine(null, urlIp); //you get the IP as a String
            } catch (IOException e) {
                e.printStackTrace();
                ip = null;
            }

            // Stops at the first service that gives an IP; if all of them fail or return empty, ip
            // stays null.
            if (ip != null && !ip.isEmpty()) {
                break;
            }
        }
        if (ip !=null && !ip.isEmpty()) {
            String jsonString = null;
            try {
                URL urlCC = new URL("https://api.findip.net/" + ip + "/?token=YOUR_FINDIP_TOKEN");
                jsonString = readUrl(null,urlCC);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (jsonString != null && !jsonString.isEmpty()) {
                JSONObject res = null;
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext()).edit();
                try {
                    res = new JSONObject(jsonString);
                    try {
                        JSONObject country = new JSONObject(res.getString("country"));
                        countryCode = country.getString("iso_code");
                        editor.putString("ip_address_server", country.getString("iso_code"));
                        editor.commit();
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // The IP is appended straight to each base URL, which ends in "/"; the loop stops
                // after the first non-empty response even if no countryCode could be parsed from
                // it.
                for (int i=0; i<ipApiUrls.length; i++) {
                    try {
                        jsonString = readUrlWithSuffix(null, ip, new URL(ipApiUrls[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (jsonString != null && !jsonString.isEmpty()) {
                        JSONObject res = null;
                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext()).edit();
                        try {
                            res = new JSONObject(jsonString);
                            try {
                                countryCode = res.getString("countryCode");
                                editor.putString("ip_address_server", res.getString("countryCode"));
                                editor.commit();
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
        return countryCode;
    }

    /**
     * Reads the whole response line by line, ending each line with "\n". An IOException from
     * opening the stream reaches the caller, but a read error midway is printed and the partial
     * text is returned.
     */
    public static String readUrl(java.io.BufferedReader in, java.net.URL site) throws IOException {
        java.io.BufferedReader readB = null;
        readB = new BufferedReader(new InputStreamReader(site.openStream()));
        String read = "";
        StringBuilder sb = new StringBuilder();

        try {
            while ((read = readB.readLine()) != null) {
                sb.append(read + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                readB.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Same reading as readUrl, but the suffix is joined to the base URL text with nothing in
     * between.
     */
    private static String readUrlWithSuffix(java.io.BufferedReader in, String suffix, java.net.URL site) throws IOException {
        java.io.BufferedReader readB = null;
        URL urlCC = new URL(site.toString() + suffix);
        readB = new BufferedReader(new InputStreamReader(urlCC.openStream()));
        String read = "";
        StringBuilder sb = new StringBuilder();

        try {
            while ((read = readB.readLine()) != null) {
                sb.append(read + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                readB.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    // Returns only the first line of the response
    private static String readFirstLine(java.io.BufferedReader in, java.net.URL site) throws IOException {
        return new BufferedReader(new InputStreamReader(site.openStream())).readLine();
    }

    /**
     * Accepts "country_code" and, if that key is missing, "countryCode", so one loop parses both
     * response shapes. The first source that yields a code ends the loop and stores it; if every
     * source fails it calls lookupCountryCode.
     */
    public static String getCountryCode() {
        String countryCode = null;
        for (int i=0; i<geoUrls.length; i++) {
            String jsonString;
            try {
                jsonString = readUrl(null, new URL(geoUrls[i]));
            } catch (IOException e) {
                e.printStackTrace();
                jsonString = null;
            }
            if(jsonString!=null && !jsonString.isEmpty()) {
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getBaseContext()).edit();
                try {
                    JSONObject res = new JSONObject(jsonString);
                    try {
                        countryCode = res.getString("country_code");
                        editor.putString("ip_address_server", res.getString("country_code"));
                        editor.commit();
                        editor.apply();
                    } catch (Exception e) {
                        try {
                            countryCode = res.getString("countryCode");
                            editor.putString("ip_address_server", res.getString("countryCode"));
                            editor.commit();
                            editor.apply();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (countryCode==null) {
                continue;
            }else {
                break;
            }
        }
        if (countryCode==null) {
            countryCode = lookupCountryCode();
        }
        return countryCode;
    }
}
