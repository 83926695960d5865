/*
 * Runs shell commands through su and uses them to call system binder services by name.
 * initRootServices must succeed first: it checks for root, confirms an su shell exits cleanly, and
 * fills the shared serviceMap from the output of service list. callService then finds the
 * transaction code by reflecting for a TRANSACTION_ constant and runs service call as root.
 * SELinux enforcement is read once at class load and decides how su is started.
 */
package app.profile;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.util.LineFilter;
import app.util.StreamCloser;

import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("JavaReflectionMemberAccess")
public class RootShell {

    private static final boolean selinuxEnforced = isSelinuxEnforcing();
    /**
     * Maps each service name to its interface class name. It stays empty until initRootServices
     * parses a service list, so lookups return null before that.
     */
    private static final HashMap<String, String> serviceMap = new HashMap<>(); 
    
    
    /**
     * Returns the first matching static field's int, read with a null receiver after forcing
     * access. Unreadable matches are skipped, and -1 signals not found, which callers test with a
     * zero-or-more check.
     */
    private static int getConstant(Class<?> c, String constantName) {
        for (Field f : c.getDeclaredFields()) {
            String name = f.getName();
            if (name == null || !name.equals(constantName)) {
                continue;
            }
            
            try {
                f.setAccessible(true);
                return f.getInt(null);
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    /** Lookup the transaction code for a interface method */
    private static int getTransactionCode(String serviceClass, String method) {
        String transactionCode = "TRANSACTION_" + method;
        try {
            Class c = Class.forName(serviceClass);

            // Search in the first level
            int value = getConstant(c, transactionCode);
            if (value >= 0) {
                return value;
            }

            // Sometime the constants are in the second level
            Class[] classes = c.getDeclaredClasses();
            for (Class cs : classes) {
                value = getConstant(cs, transactionCode);
                if (value >= 0) {
                    return value;
                }
            }
        } catch (Exception ignored) {
        }

        return -1;
    }

    private static Process openSuShell() throws IOException {
        String[] command;
        if (selinuxEnforced) {
            // Run in the system_app SELinux context
            command = new String[] { "su", "-cn", "u:r:system_app:s0" };
        } else {
            command = new String[] { "su" };
        }
        return Runtime.getRuntime().exec(command);
    }

    private static String lookupService(String name) {
        return serviceMap.get(name);
    }
    
    /**
     * Null args are dropped, Integers become i32 values and Strings become single-quoted s16
     * values, with each embedded quote written as '\'' so the shell keeps it literal. For example,
     * audio, code 5 and args (2, "it's") give service call audio 5 i32 2 s16 'it'\''s'.
     */
    private static String buildServiceCommand(String service, int code, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("service").append(' ').append("call").append(' ').append(service).append(' ').append(code);
        
        for (Object o : args) {
            if (o == null) {
                continue;
            }

            sb.append(' ');
            if (o instanceof Integer) {
                sb.append("i32").append(' ').append(o);
            } else if (o instanceof String) {
                sb.append("s16").append(' ').append("'").append(o.toString().replace("'", "'\\''")).append("'");
            } 
        }

        return sb.toString();
    }

    public static boolean initRootServices(Context context) {
        
        boolean haveRoot = false;
        if (new RootBeer(context).isRooted()) {
            // With no commands, runAsRoot only opens su and sends exit, so the result shows
            // whether an su shell starts and exits with status 0. A failure here is not logged.
            haveRoot = runAsRoot();
        }
        
        // The list is parsed only while the map is empty, so later calls reuse the first result.
        if (haveRoot && serviceMap.isEmpty()) {
            List<String> serviceList = runSuCommand("service list");
            // Matches lines like "3  audio: [x.y.IFoo]", capturing the service name and the
            // bracketed interface name; lines that don't match are ignored.
            Pattern servicePattern = Pattern.compile("^[0-9]+\\s+([a-zA-Z0-9_\\-\\.]+): \\[(.*)\\]$");
            
            if (serviceList == null || serviceList.isEmpty()) {
                // Root was confirmed but no service list came back, so service calls could not be
                // resolved and false is reported.
                return false;
            }
            
            for (String line : serviceList) {
                Matcher matcher = servicePattern.matcher(line);
                if (matcher.find()) {
                    serviceMap.put(matcher.group(1), matcher.group(2));
                }
            }
        }
        
        return haveRoot;
    }

    public static boolean callService(String service, String method, Object... args) {
        String serviceClass = lookupService(service);
        if (serviceClass == null) {
            return false;
        }

        int code = getTransactionCode(serviceClass, method);
        return code >= 0 && runAsRoot(buildServiceCommand(service, code, args));
    }
    
    public static boolean runAsRoot(String... cmds) {
        try {
            Process p = openSuShell(); 
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            try {
                for (String singleCmd : cmds) {
                    os.writeBytes(singleCmd + '\n');
                }
                os.writeBytes("exit\n");
                os.flush();
                // Succeeds only if the su process exits with status 0 after every command and the
                // final exit.
                return p.waitFor() == 0;
            } finally {
                StreamCloser.close(os);
            }
            
        } catch (Throwable e) {
            if (cmds.length > 0) {
                Log.d("LP-RU", "Unable to run su", e);
            }
            return false;
        }
    }
    
    /**
     * Returns the trimmed output lines of one command run under su, minus lines that LineFilter
     * rejects. The list is empty, never null, if su fails, and it keeps whatever was read before
     * an IOException.
     */
    public static List<String> runSuCommand(String command) {
        List<String> result = new ArrayList<>();
        try {
            Process p = openSuShell();
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                os.writeBytes(command + '\n');
                os.writeBytes("exit\n");
                os.flush();

                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (LineFilter.shouldSkip(line)) {
                            continue;
                        }
                        result.add(line.trim());
                    }
                } catch (IOException ignored) {
                }

                // The finally block below closes both streams and destroys the process whether or
                // not reading or waiting succeeded.
                p.waitFor();

            } finally {
                StreamCloser.closeQuietly(os, reader);
                p.destroy();
            }

        } catch (Throwable e) {
            Log.d("LP-RU", "Failed to run su with single command", e);
        }
        return result;
    }
    
    @SuppressWarnings("ConstantConditions")
    private static boolean isSelinuxEnforcing() {
        // If the file is missing or can't be read, enforcing is assumed on KitKat and later.
        final File selinux = new File("/sys/fs/selinux/enforce");
        if (selinux.exists()) {
            try (FileInputStream enforce = new FileInputStream(selinux)) {
                // Only a first byte of '1' counts as enforcing.
                return enforce.read() == '1';
            } catch (Exception ignored) {
                // Fallthrough
            }
        }

        // Fallthrough
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    
}
