package com.dalvivia.appkiosk.model.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.widget.Toast;

import com.dalvivia.appkiosk.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    public static final String HTTP = "http://";

    private StringUtils() {
    }

    /**
     * A null url does nothing. The toast is shown before the clip is set, and the same string
     * serves as the clip label.
     */
    public static void copyUrlToClipboard(Context context, String url) {
        if (url != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            Toast.makeText(context, context.getString(R.string.copied_to_buffer), Toast.LENGTH_SHORT).show();
            ClipData clip = ClipData.newPlainText(context.getString(R.string.copied_to_buffer), url);
            clipboard.setPrimaryClip(clip);
        }
    }


    /**
     * extracts protocol and domain url from url
     * example: input - "http://site.example/bla-bla-bla"
     * output - "http://site.example"
     */
    @Nullable
    public static String extractProtocolDomainUrl(@Nullable final String url) {
        String resultURL = null;
        if (url != null) {
            String patter = "^(http|https)://[a-zA-Z0-9._-]+";
            Pattern pattern = Pattern.compile(patter);
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                resultURL = matcher.group(0);
            }
        }
        return resultURL;
    }

    /**
     * @param url incoming url
     * @return true, if the incoming url contains protocol HTTP or HTTPS
     */
    public static boolean isAvailabilityHttp(@NonNull String url) {
        // Case-sensitive prefix check.
        return url.startsWith(HTTP) || url.startsWith("https://");
    }

    /**
     * validate url by regex
     *
     * @param url incoming url
     * @return true, if the specified character sequence matches this pattern
     */
    public static boolean isValidUrl(@NonNull String url) {
        String fullUrl = concatSingleHttp(url);

        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(fullUrl);
        return matcher.matches();
    }

    /**
     * @param url the string needed to be concatenated with "http://".
     *            Used only then when the string does not contain http or https.
     * @return formatted string with http
     */
    @NonNull
    public static String concatSingleHttp(@NonNull String url) {
        if (!isAvailabilityHttp(url)) {
            url = HTTP.concat(url);
        }
        return url;
    }

    /**
     * @param url incoming string where we want to extract the domain
     * @return found domain of the url or null when the domain doesn't exist
     */
    @Nullable
    public static String extractDomainUrl(@NonNull String url) {
        Pattern pattern = Patterns.DOMAIN_NAME;
        Matcher matcher = pattern.matcher(url);
        // Returns the first domain-like substring anywhere in url, which is not necessarily the
        // host.
        return matcher.find() ? matcher.group(0) : null;
    }

    public static Spanned fromHtml(String source) {
        // The flags overload exists only from API 24. Legacy mode keeps the older parsing
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

}
