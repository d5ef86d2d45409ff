package com.telnevex.core.viewinject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.telnevex.core.utils.RUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills view holders: every field of the holder whose type is a View (or a support Fragment) gets
 * the view (fragment) whose id is the field's name, searched under a root view. Fields of other
 * types are holder state and stay untouched. A name that has no view under the root leaves the
 * field null.
 * <p>
 * Click bindings are set on the views found, calling methods of the click target (the first
 * argument): {@link VInjectClick} binds on_&lt;field&gt;_click([View]) or the method named by its
 * click attribute, {@link VInject#click()} binds the named method, and {@link VInjectItemClick}
 * binds on_&lt;field&gt;_item_click(int position) to the item clicks of an AdapterView.
 */
public class InjectHandler {

    private static Class<?> sRClass;

    /**
     * Sets the R class whose nested id class resolves field names to ids. Until it is set, names
     * are resolved through the resources of the root view's context.
     */
    public static void initR(Context context, Class<?> rClass) {
        sRClass = rClass;
    }

    /**
     * Root: the window of an Activity or Dialog, the view of a Fragment, or the object itself when
     * it is a View.
     */
    public static <T> T init(Object obj, Class<T> holderClass) {
        return init(obj, rootOf(obj), holderClass);
    }

    public static <T> T init(Object obj, View root, Class<T> holderClass) {
        T holder = newHolder(holderClass, obj);
        inject(obj, root, holder, fragmentManagers(obj instanceof Activity ? (Activity) obj : null, obj), false);
        return holder;
    }

    /**
     * For fragments: fragment fields are looked up in the fragment's child manager and then the
     * activity's, clicks go to target.
     */
    public static <T> T init(Activity activity, Object fragment, Object target, View root, Class<T> holderClass) {
        T holder = newHolder(holderClass, target);
        inject(target, root, holder, fragmentManagers(activity, fragment), false);
        return holder;
    }

    /**
     * Fills the fields of holder that are still null from another root, binding clicks on the
     * views found this time.
     */
    public static <T> T add(Object obj, View root, Class<T> holderClass, T holder) {
        if (holder == null) {
            holder = newHolder(holderClass, obj);
        }
        inject(obj, root, holder, fragmentManagers(obj instanceof Activity ? (Activity) obj : null, obj), true);
        return holder;
    }

    /**
     * Fills an existing holder from root; clicks are bound to methods of the holder itself.
     */
    public static <T> T bind(View root, T holder) {
        inject(holder, root, holder, fragmentManagers(null, holder), false);
        return holder;
    }

    static View rootOf(Object obj) {
        if (obj instanceof View) {
            return (View) obj;
        }
        if (obj instanceof Activity) {
            return ((Activity) obj).getWindow().getDecorView();
        }
        if (obj instanceof Dialog) {
            return ((Dialog) obj).getWindow().getDecorView();
        }
        if (obj instanceof Fragment) {
            return ((Fragment) obj).getView();
        }
        if (obj instanceof android.app.Fragment) {
            return ((android.app.Fragment) obj).getView();
        }
        throw new IllegalArgumentException("no root view for " + obj);
    }

    private static List<FragmentManager> fragmentManagers(Activity activity, Object fragment) {
        List<FragmentManager> list = new ArrayList<>();
        if (fragment instanceof Fragment) {
            Fragment f = (Fragment) fragment;
            if (f.getHost() != null) {
                list.add(f.getChildFragmentManager());
            }
            if (f.getFragmentManager() != null) {
                list.add(f.getFragmentManager());
            }
        }
        if (activity instanceof FragmentActivity) {
            list.add(((FragmentActivity) activity).getSupportFragmentManager());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> T newHolder(Class<T> holderClass, Object outer) {
        try {
            if (holderClass.isMemberClass() && !Modifier.isStatic(holderClass.getModifiers())) {
                Class<?> enclosing = holderClass.getEnclosingClass();
                Constructor<T> c = holderClass.getDeclaredConstructor(enclosing);
                c.setAccessible(true);
                return c.newInstance(enclosing.isInstance(outer) ? outer : null);
            }
            Constructor<T> c = holderClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("can not create holder " + holderClass.getName(), e);
        }
    }

    /**
     * Fills the holder's View/Fragment fields (declared in its class and its superclasses) and binds
     * the annotated clicks to target. onlyNull: fields already set are kept, their clicks not bound
     * again.
     */
    static void inject(Object target, View root, Object holder, List<FragmentManager> fms, boolean onlyNull) {
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Class<?> type = field.getType();
                boolean isView = View.class.isAssignableFrom(type);
                boolean isFragment = Fragment.class.isAssignableFrom(type);
                if (!isView && !isFragment) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    if (onlyNull && field.get(holder) != null) {
                        continue;
                    }
                    int id = getId(root, field.getName());
                    if (id == 0) {
                        continue;
                    }
                    if (isFragment) {
                        Fragment fragment = null;
                        for (FragmentManager fm : fms) {
                            fragment = fm.findFragmentById(id);
                            if (fragment != null) {
                                break;
                            }
                        }
                        if (fragment != null && type.isInstance(fragment)) {
                            field.set(holder, fragment);
                        }
                        continue;
                    }
                    View view = root == null ? null : root.findViewById(id);
                    if (view == null || !type.isInstance(view)) {
                        continue;
                    }
                    field.set(holder, view);
                    if (target != null) {
                        bindClicks(target, field, view);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void bindClicks(Object target, Field field, View view) {
        String name = field.getName();
        VInjectClick injectClick = field.getAnnotation(VInjectClick.class);
        if (injectClick != null) {
            String method = injectClick.click().isEmpty() ? "on_" + name + "_click" : injectClick.click();
            view.setOnClickListener(new MethodClickListener(target, method));
        }
        VInject inject = field.getAnnotation(VInject.class);
        if (inject != null && !inject.click().isEmpty()) {
            view.setOnClickListener(new MethodClickListener(target, inject.click()));
        }
        if (field.getAnnotation(VInjectItemClick.class) != null && view instanceof AdapterView) {
            final Method method = findMethod(target.getClass(), "on_" + name + "_item_click", int.class);
            if (method == null) {
                throw new RuntimeException("method on_" + name + "_item_click(int) not found in " + target.getClass().getName());
            }
            final Object t = target;
            ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    invoke(method, t, position);
                }
            });
        }
    }

    /**
     * Calls a method of the target by name, with the clicked view when it takes a View, or with no
     * argument.
     */
    static class MethodClickListener implements View.OnClickListener {
        private final Object target;
        private final Method method;
        private final boolean withView;

        MethodClickListener(Object target, String name) {
            this.target = target;
            Method m = findMethod(target.getClass(), name, View.class);
            boolean v = m != null;
            if (m == null) {
                m = findMethod(target.getClass(), name);
            }
            if (m == null) {
                throw new RuntimeException("method " + name + " not found in " + target.getClass().getName());
            }
            this.method = m;
            this.withView = v;
        }

        @Override
        public void onClick(View v) {
            if (withView) {
                invoke(method, target, v);
            } else {
                invoke(method, target);
            }
        }
    }

    static Method findMethod(Class<?> cls, String name, Class<?>... params) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                if (Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    static void invoke(Method method, Object target, Object... args) {
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The id named name: from the R class given to initR, else from the resources of the root's
     * context. 0 when there is none.
     */
    static int getId(View root, String name) {
        if (sRClass != null) {
            return RUtils.getRField(sRClass, "id", name);
        }
        if (root == null) {
            return 0;
        }
        Context context = root.getContext();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
