/*
 * Stand-in for the business platform's scheduler (not the platform). Usage:
 * TaskLauncher <task class> [sql script...]: runs each script in order, then the task, and prints
 * whether the run succeeded.
 */
package kd.bos.schedule.executor;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.h2.tools.RunScript;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public final class TaskLauncher {

    private TaskLauncher() {
    }

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            try (FileReader script = new FileReader(args[i], StandardCharsets.UTF_8)) {
                DB.execute(connection -> RunScript.execute(connection, script));
            }
        }
        AbstractTask task = (AbstractTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        try {
            task.execute(new RequestContext(), new HashMap<>());
            System.out.println(args[0] + ": run succeeded");
        } catch (RuntimeException e) {
            System.out.println(args[0] + ": run failed: " + e.getMessage());
        }
    }
}
