/*
 * Forwards font registration by reflection to a static addFont(String, Typeface) on a class
 * supplied through setSettingsClass. addFont records its method name and parameter types in
 * StaticCall slot 0 on first use. Once a settings class is known it resolves the Method, caches it
 * and invokes it with a null receiver.
 */
package com.solvetra.jsview;

import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class StaticSettings {

    private ArrayList<StaticCall> calls = new ArrayList<StaticCall>();
    private Class<?> settingsClass = null;

    /**
     * Returns null until setSettingsClass is called; addFont checks this before any lookup.
     */
    public static Class getSettingsClass(StaticSettings self){
        return self.settingsClass;
    }

    public StaticSettings(){

    }

    public void setSettingsClass(Class<?> settingsClass){
        this.settingsClass = settingsClass;
    }

    /**
     * Same growth rule as ViewProxy.getCall: the key rounds up to the next multiple of ten, so key 0
     * gives 10 slots. Each static method owns one slot.
     */
    private StaticCall getCall(int key) {
        if (key > (calls.size()-1)) {
            int oldSize = calls.size();
            int newSize = ((key/10) + 1) * 10;
            calls.ensureCapacity(newSize);
            for (int i = oldSize; i<newSize; i++) {
                calls.add(null);
            }
        }

        StaticCall call = calls.get(key);
        if (call == null) {
            call = new StaticCall(this);
            calls.set(key, call);
        }

        return call;
    }

    public void addFont(final String name, final Typeface tf) {
        StaticCall sc = this.getCall(0);
        // A slot counts as prepared once it holds a resolved method or a pending method name.
        boolean prepared = sc.method != null || sc.methodName != null;
        if (! prepared) {
            sc.paramTypes = new Class[]{String.class, Typeface.class};
            sc.methodName = "addFont";
        }

        Object[] args = {name, tf};
        StaticSettings owner = sc.owner;
        if (getSettingsClass(owner) == null) {
            // Without a settings class the font is not registered, but the slot keeps its name and
            // types for a later call.
            Log.e("JsViewStaticSettingP", "mJsViewStaticSetting is null");
        } else {
            try {
                // Resolve the static method lazily on first use
                if (sc.method == null) {
                    if (sc.methodName == null) {
                        throw new RuntimeException("Error: Method name has not set!");
                    }
                    Log.d("JsViewStaticSettingP", "build function:" + sc.methodName);
                    Class[] types = sc.paramTypes;
                    if (types == null) {
                        types = new Class[2];
                        for (int i = 0; i < 2; i++) {
                            types[i] = args[i].getClass();
                        }
                    }
                    // getMethod finds only public methods, and invoking with a null receiver needs
                    // the method to be static.
                    sc.method = getSettingsClass(owner).getMethod(sc.methodName, types);
                    sc.method.setAccessible(true);
                    // Name and types are cleared once the Method is cached; from then on the
                    // prepared check holds through sc.method.
                    sc.paramTypes = null;
                    sc.methodName = null;
                }
                Method method = sc.method;
                if (method != null) {
                    method.invoke(null, args);
                }
            } catch (Exception e) {
                Log.e("JsViewStaticSettingP", "invoke method error", e);
            }
        }
    }

}
