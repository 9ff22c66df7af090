package com.tortanix.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The example that plays the engine's part: with MainActivity running and its permissions granted,
 * it calls the Utils method named by -Dcall with the arguments of -Dargs (split at |), as
 * AndroidJavaClass.CallStatic does, and prints what it returns and what reaches the game.
 * mvn -q test -Dtest=UnityHost -Dcall=getLanguage
 */
public class UnityHost extends PluginTestBase {
    @Test
    public void call() throws Exception {
        String name = System.getProperty("call", "getLanguage");
        String joined = System.getProperty("args", "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\\|", -1);

        String[] permissions = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(permissions);

        Method method = null;
        for (Method candidate : Utils.class.getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterTypes().length == args.length) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("Utils has no method " + name + " with " + args.length + " arguments");
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = types[i] == int.class ? Integer.valueOf(args[i])
                    : types[i] == long.class ? Long.valueOf(args[i])
                    : types[i] == boolean.class ? Boolean.valueOf(args[i])
                    : args[i];
        }
        Object result = method.invoke(null, values);

        // Background work (makeVideo) ends on the main looper.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 100; i++) {
            boolean done = pool.getCompletedTaskCount() == pool.getTaskCount();
            shadowOf(Looper.getMainLooper()).idle();
            if (done) {
                break;
            }
            Thread.sleep(50);
        }

        System.out.println(name + " returned " + (method.getReturnType() == void.class ? "nothing" : result));
        for (String message : unityMessages()) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
