/**
 * Runs up to 10 tasks at once. slotState[0] holds each slot's task index and slotState[1] its
 * state: -3 empty, -2 queued, -1 ready, above 0 ticks left to wait, 0 finished. A finished task
 * queues every task whose triggerId equals its nextId.
 */
public class TaskQueue {
    private static final int RESERVED_NONE = -3;
    private static final int STATE_WAIT = -2;
    private static final int STATE_READY = -1;
    private static final int STATE_FREE = 0;
    private static BattleScreen controller;
    private static int[][] slotState;
    private static int freeSlot;
    private static short pendingTarget;
    private static int currentSlot;
    private static int taskCount;
    private static EntityAttributes[] tasks;

    /**
     * All fields are static, so each new instance replaces the shared state.
     */
    public TaskQueue(BattleScreen controller) {
        TaskQueue.controller = controller;
        tasks = new EntityAttributes[128];
        taskCount = 0;
        slotState = new int[2][10];
        resetSlots();
    }

    public static void reset() {
        resetSlots();
        clearTasks();
    }

    public static void clearTasks() {
        for (int i = 0; i < 128; i++) {
            tasks[i] = null;
        }
        taskCount = 0;
    }

    /**
     * Capacity is 128; one more throws ArrayIndexOutOfBoundsException.
     */
    public static void enqueue(EntityAttributes task) {
        tasks[taskCount++] = task;
    }

    public static void resetSlots() {
        for (int i = 0; i < 10; i++) {
            slotState[0][i] = -3;
            slotState[1][i] = -3;
        }
    }

    public static void update() {
        // Slots queued during the previous pass become ready only here, so a child queued in this
        // pass stays at -2 and is skipped until the next one.
        for (int i = 0; i < 10; i++) {
            if (slotState[1][i] == -2) {
                slotState[1][i] = -1;
            }
        }
        currentSlot = 0;
        while (currentSlot < 10) {
            if (slotState[1][currentSlot] != -3 && slotState[1][currentSlot] != -2) {
                if (slotState[1][currentSlot] > 0) {
                    slotState[1][currentSlot]--;
                } else if (slotState[1][currentSlot] == -1) {
                    if (controller.isValidTurn(tasks[slotState[0][currentSlot]].turn)) {
                        controller.runEvent(tasks[slotState[0][currentSlot]], controller.resolveTarget(tasks[slotState[0][currentSlot]], -1, -1), -1);
                        // Type -5 keeps the slot ready so its event runs again next pass.
                        // Otherwise a slot still at -1, with no delay set through setCurrentDelay,
                        // finishes below in this same pass.
                        if (tasks[slotState[0][currentSlot]].type != -5 && slotState[1][currentSlot] == -1) {
                            slotState[1][currentSlot] = 0;
                        }
                    } else if (tasks[slotState[0][currentSlot]].type == -4) {
                        pendingTarget = tasks[slotState[0][currentSlot]].nextId;
                        clearSlot(currentSlot);
                        if (pendingTarget > -1) {
                            enqueueChildren(pendingTarget);
                        }
                    }
                }
                // A countdown that just reached 0 also finishes here. A -4 task that completes
                // queues nothing.
                if (slotState[1][currentSlot] == 0) {
                    if (tasks[slotState[0][currentSlot]].type == -4) {
                        clearSlot(currentSlot);
                    } else {
                        pendingTarget = tasks[slotState[0][currentSlot]].nextId;
                        clearSlot(currentSlot);
                        if (pendingTarget > -1) {
                            enqueueChildren(pendingTarget);
                        }
                    }
                }
            }
            currentSlot++;
        }
    }

    public static void runFromStart() {
        enqueueChildren(0);
    }

    /**
     * Chaining never reaches the -2 root, since it needs nextId above -1.
     */
    public static void runFromWait() {
        enqueueChildren(-2);
    }

    public static boolean isIdle() {
        boolean idle = true;
        for (int i = 0; i < 10; i++) {
            if (slotState[0][i] != -3 && controller.isValidTurn(tasks[slotState[0][i]].turn)) {
                idle = false;
                break;
            }
        }
        return idle;
    }

    /**
     * Acts on currentSlot, the slot whose event update is running. Above 0 counts down once per
     * update; 0 finishes this pass.
     */
    public static void setCurrentDelay(int delay) {
        slotState[1][currentSlot] = delay;
    }

    public static void enqueueIfValid(int parent) {
        if (parent > -1) {
            enqueueChildren(parent);
        }
    }

    /**
     * nextId is read before clearSlot erases the task index. freeSlot is left at the last slot
     * filled, so the last matching child becomes current and is returned; with no matching child
     * the result is null.
     */
    public static EntityAttributes popNext(int slot) {
        pendingTarget = tasks[slotState[0][slot]].nextId;
        clearSlot(slot);
        if (pendingTarget > -1) {
            freeSlot = -1;
            enqueueChildren(pendingTarget);
            if (freeSlot == -1) {
                return null;
            }
            currentSlot = freeSlot;
            return tasks[slotState[0][currentSlot]];
        }
        return null;
    }

    public static int getCurrentSlot() {
        return currentSlot;
    }

    private static void clearSlot(int slot) {
        slotState[0][slot] = -3;
        slotState[1][slot] = -3;
    }

    /**
     * Puts each task with triggerId equal to parent, except type -1, into the lowest empty slot
     * at state -2. With all 10 slots busy the search runs past the array and throws.
     */
    private static void enqueueChildren(int parent) {
        for (int task = 0; task < taskCount; task++) {
            if (tasks[task].triggerId == parent && tasks[task].type != -1) {
                freeSlot = 0;
                while (slotState[1][freeSlot] != -3) {
                    freeSlot++;
                }
                slotState[0][freeSlot] = task;
                slotState[1][freeSlot] = -2;
            }
        }
    }
}
