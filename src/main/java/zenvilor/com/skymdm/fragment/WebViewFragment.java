/*
 * Shows the Terms-of-Service HTML page from the app's assets in a WebView. Before the layout is
 * inflated, reflection is used to read WebViewFactory's static provider field. When that field is
 * still empty, a provider is built from the provider class the factory reports and stored in the
 * field, so the WebView in the layout can be created. After inflation, the asset is read into a
 * string and loaded with a base URL under the assets images folder; if it cannot be read, only a
 * debug line is logged.
 */
package zenvilor.com.skymdm.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import zenvilor.com.skymdm.MyApplication;
import zenvilor.com.skymdm.R;
import zenvilor.com.skymdm.common.Util;

public class WebViewFragment extends Fragment {
    /**
     * TAG ends in "{}", the logger's placeholder, so each message passed with it is substituted
     * into the tag.
     */
    private  final String TAG = MyApplication.TAG + this.getClass().getSimpleName() + "-->{}";

    private WebView mButterflyWebView;

    /**
     * Reads the static sProviderInstance field and leaves it unchanged if it is already set.
     * Otherwise it builds a provider instance and writes it into that field. Any reflection
     * failure is logged and swallowed.
     */
    private void checkWebView() {
        @SuppressLint("PrivateApi")
        int currentapiVersion = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            // A provider already exists, so the WebView can be created as it is.
            if (sProviderInstance != null) {
                Util.getlogger().info(TAG,"hock: sProviderInstance is not null");
                return;
            }

            Method getProviderClassMethod;
            // API levels above 22 look up getProviderClass, level 22 looks up getFactoryClass, and
            // anything lower returns without changes.
            if (currentapiVersion > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (currentapiVersion == 22) {
                // For Android 5.1
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Util.getlogger().info(TAG,"hock: it is not need to hock webview!");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The method is static, so the factoryClass passed as receiver is ignored.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            // The provider class must have a public constructor that takes a WebViewDelegate,
            // otherwise getConstructor throws into the catch below.
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                // A WebViewDelegate is created through its non-public no-argument constructor and
                // passed to the provider constructor.
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Util.getlogger().info(TAG,"hock--> sProviderInstance" + sProviderInstance);
                // Writing the new provider into the static field makes it the one later WebView
                // creation finds.
                field.set(null, sProviderInstance);
            }

        } catch (Exception e) {
            Util.getlogger().info(TAG,"Exception: "+ e.toString());
            e.printStackTrace();
        }
    }

    private String getHtmlFromAsset() {
        StringBuilder buf =new StringBuilder();
        InputStream input;

        try {
            input = getActivity().getAssets().open("Terms-of-Service.html");
            if(input != null) {
                // try-with-resources closes the reader, and with it the asset stream, on every
                // exit path.
                try (BufferedReader in= new BufferedReader(new InputStreamReader(input))) {
                    String str;
                    // readLine strips line terminators, so each line gets its line break back.
                    while ((str=in.readLine()) != null) {
                        buf.append(str).append('\n');
                    }

                    return buf.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the asset cannot be opened or read.
        return null;
    }

    private void loadHtmlPage() {
        String html_str = getHtmlFromAsset();
        if(html_str != null) {
            // The base URL lets relative references in the page, such as image sources, resolve
            // inside the assets images folder.
            mButterflyWebView.loadDataWithBaseURL("file:///android_asset/images/",html_str,
                    "text/html","UTF-8",null);
        } else {
            Util.getlogger().debug(TAG, "htmlString is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // This must run before inflation because the layout contains the WebView.
        checkWebView();
        View rootView = inflater.inflate(R.layout.webview_fragment,
                container, false);
        mButterflyWebView = rootView.findViewById(R.id.Butterfly_webView);
        loadHtmlPage();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
