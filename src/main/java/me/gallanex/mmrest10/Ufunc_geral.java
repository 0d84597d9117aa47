package me.gallanex.mmrest10;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

final public class Ufunc_geral {

    /**
     * Shows a centred toast on the UI thread. For that, ctx must be an Activity; if the cast
     * fails, it shows the toast on the current thread, preparing a Looper there if it has none.
     * Errors are swallowed.
     */
    static public void mostraToast(Context ctx, String msg, int duracao) {

        try {

            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        Toast toast = Toast.makeText(ctx, msg, duracao);
                        toast.setGravity(Gravity.CENTER, 0, 0);

                        // From API 30, text toasts expose no view to restyle, so the larger text
                        // applies only below that.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            try {
                                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                v.setTextSize(28);
                                if (v != null) v.setGravity(Gravity.CENTER);
                            } catch (Exception e) {
                            }
                        }

                        toast.show();

                    } catch (Exception e2) {

                    }

                }
            });

        } catch (Exception e1) {

            try {
                // Prepares a Looper only on a thread that has none, such as a worker thread; on the
                // main thread the toast shows at once. Looper.loop() is never called.
                if (Looper.myLooper() == null) Looper.prepare();

                Toast toast = Toast.makeText(ctx, msg, duracao);
                toast.setGravity(Gravity.CENTER, 0, 0);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    try {
                        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                        v.setTextSize(28);
                        if (v != null) v.setGravity(Gravity.CENTER);
                    } catch (Exception e) {
                    }
                }

                toast.show();
            } catch (Exception e2) {
            }
        }
    }

}
