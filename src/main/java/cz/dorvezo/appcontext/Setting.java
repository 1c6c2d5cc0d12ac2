package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * One app setting: a default in code, the current value in the "settings" preferences. The type
 * of the default (String, Integer or Boolean) is the type of the value.
 */
public class Setting<T> {
    public final String name;
    private final T mDefault;

    public Setting(String name, T defaultValue) {
        this.name = name;
        mDefault = defaultValue;
    }

    static SharedPreferences preferences() {
        return SoftphoneApplication.sInstance.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public T get() {
        SharedPreferences preferences = preferences();
        if (!preferences.contains(name)) {
            return mDefault;
        }
        if (mDefault instanceof Integer) {
            return (T) Integer.valueOf(preferences.getInt(name, 0));
        }
        if (mDefault instanceof Boolean) {
            return (T) Boolean.valueOf(preferences.getBoolean(name, false));
        }
        return (T) preferences.getString(name, "");
    }

    public void set(T value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else {
            editor.putString(name, (String) value);
        }
        editor.commit();
        SoftphoneApplication.notifySettingsChanged();
    }

    /** Sets the value from its text form, as a provisioning prefKey gives it. */
    @SuppressWarnings("unchecked")
    public void setText(String text) {
        if (mDefault instanceof Integer) {
            set((T) Integer.valueOf(text.trim()));
        } else if (mDefault instanceof Boolean) {
            set((T) Boolean.valueOf("1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim())));
        } else {
            set((T) text);
        }
    }

    public void reset() {
        preferences().edit().remove(name).commit();
    }
}
