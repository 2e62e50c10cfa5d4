/*
 * Routes android:onClick attributes in a fragment's layout to the fragment. wrap returns a cloned
 * inflater whose factory builds each view that names a handler and gives it a
 * FragmentClickListener. At click time, that listener finds the named public method on the
 * fragment by reflection and calls it.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.InvocationTargetException;

/**
 * Gives a fragment an inflater that routes the android:onClick handlers of its layout to the
 * fragment. The platform looks them up on the activity, which has none of them.
 */
public class InflaterProvider {

    /**
     * Namespace of the android: attributes; getAttributeValue needs it to find android:onClick in
     * the raw attribute set.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static LayoutInflater wrap(LayoutInflater inflater, Fragment fragment) {
        // The factory is set on a clone, so the caller's inflater is left untouched.
        LayoutInflater result = inflater.cloneInContext(inflater.getContext());
        result.setFactory2(new ClickFactory(result, fragment));
        return result;
    }

    /**
     * Creates the views that name an onClick handler, then points their click at the fragment.
     * Other views are left to the inflater.
     */
    static class ClickFactory implements LayoutInflater.Factory2 {
        final LayoutInflater inflater;
        final Fragment fragment;

        ClickFactory(LayoutInflater inflater, Fragment fragment) {
            this.inflater = inflater;
            this.fragment = fragment;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            String handler = attrs.getAttributeValue(ANDROID_NS, "onClick");
            if (handler == null)
                return null;
            View view;
            try {
                // A dotted name is a full class name and needs no prefix; a bare name such as
                // Button is a framework class.
                if (name.indexOf('.') >= 0)
                    view = inflater.createView(name, null, attrs);
                else
                    view = createFrameworkView(name, attrs);
            } catch (ClassNotFoundException e) {
                // Returning null hands the view back to the inflater, so this view keeps the
                // platform's own handler lookup and is not routed to the fragment.
                return null;
            }
            // Replaces any listener that the view constructor set from android:onClick.
            view.setOnClickListener(new FragmentClickListener(fragment, handler));
            return view;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }

        View createFrameworkView(String name, AttributeSet attrs) throws ClassNotFoundException {
            try {
                // Example: Button resolves as android.widget.Button, while View fails there and
                // resolves as android.view.View.
                return inflater.createView(name, "android.widget.", attrs);
            } catch (ClassNotFoundException e) {
                return inflater.createView(name, "android.view.", attrs);
            }
        }
    }

    /**
     * Calls the fragment's public method of the given name that takes the clicked view.
     */
    static class FragmentClickListener implements View.OnClickListener {
        final Fragment fragment;
        final String methodName;

        FragmentClickListener(Fragment fragment, String methodName) {
            this.fragment = fragment;
            this.methodName = methodName;
        }

        @Override
        public void onClick(View view) {
            try {
                // getMethod sees only public methods, inherited ones included, and the lookup is
                // repeated on every click.
                fragment.getClass().getMethod(methodName, View.class).invoke(fragment, view);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                throw new IllegalStateException("Could not find method " + methodName + "(View) in "
                        + fragment.getClass().getName(), e);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so that the handler's own exception becomes the
                // cause.
                throw new IllegalStateException("Could not execute method " + methodName, e.getCause());
            }
        }
    }
}
