/*
 * Bridges page script to the WebView cookie store for one domain at a time. At platform creation
 * it takes the engine context from the first argument and registers itself with that context.
 * Script then sets the domain through nativeSetDomain. Every read, write and clear first passes
 * isAccessAllowed, which also needs that context to report ready. Cookies go through the
 * process-wide CookieManager singleton and are always keyed by the stored domain.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import com.solvetra.jsview.core.CalledByReflect;

public class JSICookies extends JSIExtraAdvance {
    /**
     * Set in onPlatformCreate and dereferenced by isAccessAllowed, so cookie calls must come after
     * creation.
     */
    private JSIEngineContext engineContext;
    /**
     * Stays null until nativeSetDomain runs; a null or empty value blocks all cookie access.
     */
    private String domain = null;

    public JSICookies(){}

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object...args) {
        super.onPlatformCreate(args);
        // The first creation argument must be a JSIEngineContext, or the cast throws.
        engineContext = (JSIEngineContext)args[0];
        engineContext.attachCookies(this);
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        super.onPlatformDestroy();
    }

    // Cookie access is denied to the system uid, before the engine is ready and while no domain is set
    public boolean isAccessAllowed()
    {
        int uid = android.os.Process.myUid();
        return uid != 1000 && engineContext.isReady() && domain != null && !domain.isEmpty();
    }

    @JavascriptInterface
    public String nativeGetCookies() {
        // When access is denied or the lookup throws, this returns an empty string, not null.
        if(!isAccessAllowed())
            return "";
        try {
            return CookieManager.getInstance().getCookie(domain);
        }
        catch (Exception ex){
            Log.e("JSICookies", "Get cookies failed", ex);
            return "";
        }
    }

    @JavascriptInterface
    public void nativeInitCookies(String cookiesArray) {
        if(!isAccessAllowed())
            return;
        // Each ';'-separated piece is set as its own cookie, e.g. "a=1;b=2" sets "a=1" and then
        // "b=2"; split never returns null.
        String[] cookies = cookiesArray.split(";");
        if(cookies != null){
            CookieManager manager = CookieManager.getInstance();
            for (String item:cookies) {
                manager.setCookie(this.domain, item);
            }
            Log.d("JSICookies", "set initCookies done count=" + cookies.length);
        }
    }

    @JavascriptInterface
    public void nativeSetCookie(String cookie) {
        if(!isAccessAllowed())
            return;
        CookieManager.getInstance().setCookie(this.domain, cookie);
    }

    @JavascriptInterface
    public void nativeSetDomain(String domain) {
        // There is no access check here, so the domain can be set before the engine is ready; an
        // empty string disables access just as null does.
        this.domain = domain;
    }

    @JavascriptInterface
    public void nativeClearAllCookies(){
        if(!isAccessAllowed())
            return;
        // Removes every cookie in the store, not only those of the stored domain.
        CookieManager.getInstance().removeAllCookie();
    }

    @CalledByReflect
    public static boolean DeclareInMain(){return true;}

}
