package android.support.v7.a.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class b {
    private static final ThreadLocal<TypedValue> a_4 = new ThreadLocal<>();
    /**
     * Keyed weakly by Context so entries go away with their context; every access is guarded by
     * lock c.
     */
    private static final WeakHashMap<Context, SparseArray<a>> b = new WeakHashMap(0);
    private static final Object c = new Object();

    public static Drawable b(Context context, int i) {
        return AppCompatDrawableManager.get().getDrawable(context, i);
    }

    public static ColorStateList a(Context context, int i) {
        // From API 23 the framework resolves theme-aware color state lists itself, so the cache
        // below is bypassed.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        // Lookup order: cached entry, then own inflation (cached on success), then the support
        // fallback, whose result is never cached.
        ColorStateList cachedColorStateList = d(context, i);
        if (cachedColorStateList == null) {
            cachedColorStateList = c(context, i);
            if (cachedColorStateList != null) {
                a(context, i, cachedColorStateList);
            } else {
                cachedColorStateList = ContextCompat.getColorStateList(context, i);
            }
        }
        return cachedColorStateList;
    }

    private static ColorStateList c(Context context, int i) {
        // Plain color values are not XML color state lists, so inflation is skipped and the caller
        // falls back.
        if (e(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            return ColorStateList.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static ColorStateList d(Context context, int i) {
        synchronized (c) {
            SparseArray sparseArray = (SparseArray) b.get(context);
            if (sparseArray == null || sparseArray.size() <= 0) {
                return null;
            }
            a colorCacheEntry = (a) sparseArray.get(i);
            if (colorCacheEntry != null) {
                // An entry is valid only for the configuration it was inflated under; a stale one
                // is removed so the caller inflates again.
                if (colorCacheEntry.b.equals(context.getResources().getConfiguration())) {
                    return colorCacheEntry.a;
                }
                sparseArray.remove(i);
            }
            return null;
        }
    }

    private static void a(Context context, int i, ColorStateList colorStateList) {
        synchronized (c) {
            SparseArray sparseArray = (SparseArray) b.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray();
                b.put(context, sparseArray);
            }
            sparseArray.append(i, new a(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static boolean e(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue obtainTypedValue = a();
        resources.getValue(i, obtainTypedValue, true);
        // Types 28 to 31 are the TypedValue color integer types (TYPE_FIRST_COLOR_INT to
        // TYPE_LAST_COLOR_INT).
        return obtainTypedValue.type >= 28 && obtainTypedValue.type <= 31;
    }

    /**
     * One TypedValue per thread, reused on every call, so a caller must not keep it across calls.
     */
    private static TypedValue a() {
        TypedValue typedValue = (TypedValue) a_4.get();
        if (typedValue != null) {
            return typedValue;
        }
        TypedValue typedValue2 = new TypedValue();
        a_4.set(typedValue2);
        return typedValue2;
    }

    private static class a {
        final ColorStateList a;
        final Configuration b;

        a(ColorStateList colorStateList, Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }
}
