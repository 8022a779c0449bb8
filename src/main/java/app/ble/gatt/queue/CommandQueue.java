package app.ble.gatt.queue;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs commands one at a time. A command that waits for an answer (a GATT callback) holds the
 * queue until complete() is called; complete() then starts the next one.
 */
public class CommandQueue {

    public interface Command {
        /**
         * Starts the command.
         *
         * @return true when it is already finished, false when it waits for complete()
         */
        boolean execute();

        void onResult(CommandResult result);
    }

    public enum CommandResult {
        COMPLETED,
        CANCELLED
    }

    private final Deque<Command> pending = new ArrayDeque<>();
    private Command current;

    public synchronized void enqueue(Command command) {
        pending.add(command);
        if (current == null) {
            dispatch(this::runNext);
        }
    }

    /**
     * The command that waited is finished; the next one starts.
     */
    public synchronized void complete() {
        Command finished = current;
        current = null;
        if (finished != null) {
            finished.onResult(CommandResult.COMPLETED);
        }
        dispatch(this::runNext);
    }

    /**
     * Drops the waiting commands and forgets the one that runs.
     */
    public synchronized void clear() {
        for (Command command : pending) {
            command.onResult(CommandResult.CANCELLED);
        }
        pending.clear();
        current = null;
    }

    /**
     * Runs a step of the queue; here at once, while a subclass may run it later on a thread of
     * its choice.
     */
    protected void dispatch(Runnable step) {
        step.run();
    }

    private synchronized void runNext() {
        if (current != null || pending.isEmpty()) {
            return;
        }
        Command command = pending.poll();
        current = command;
        if (command.execute() && current == command) {
            current = null;
            command.onResult(CommandResult.COMPLETED);
            dispatch(this::runNext);
        }
    }
}
