/*
 * Drives polling from one daemon scheduler thread. Query profiles set the period; profile changes,
 * focus changes and each tick reschedule the next tick. A tick that polls fetches the feed on the
 * thread pool and hands the parsed events to dispatch. All mutable state sits under one lock,
 * while listener calls and network requests run outside it. A generation counter makes replaced
 * ticks do nothing, and offeredIds keeps an event from being offered twice across overlapping
 * polls and consumes.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Polls the event feed of one project while the app is in the foreground, with the smallest
 * period among the active query profiles, and offers each new event once to the listeners in
 * registration order. Polling begins with start() and ends with shutdown().
 */
@AnyThread
final class PrivonorEventManager {

    /**
     * A claim ends the search over the listeners; only CONSUME sends a request to the server.
     */
    enum ListenerResult {
        /** Claimed by the listener; the event stays on the server. */
        HANDLED,
        /** Claimed by the listener; the event is marked processed on the server. */
        CONSUME
    }

    interface IListener {
        /**
         * Empty when the listener does not claim the event, so the next listener gets it.
         */
        @NonNull
        Optional<ListenerResult> onEvent(@NonNull PrivonorEvent event);
    }

    /**
     * Pairs a profile with the name it is stored under, so one object can be passed to both
     * applyQueryProfile and purgeQueryProfile; purging uses only the name.
     */
    static final class QueryProfileArgs {
        @NonNull final String name;
        @NonNull final EventQueryProfile profile;

        QueryProfileArgs(@NonNull final String name, @NonNull final EventQueryProfile profile) {
            this.name = name;
            this.profile = profile;
        }
    }

    /**
     * A profile and its progress since it was applied; it ends after its timeout or its tick
     * count, whichever comes first (a non-positive limit means none).
     */
    private static final class ActiveProfile {
        @NonNull final EventQueryProfile profile;
        final long appliedAtMillis;
        /**
         * Counted only on ticks that actually poll, not on skipped ones.
         */
        int tickCount = 0;

        ActiveProfile(@NonNull final EventQueryProfile profile, final long appliedAtMillis) {
            this.profile = profile;
            this.appliedAtMillis = appliedAtMillis;
        }

        /**
         * Both limits are checked. A profile with a 10000 ms timeout and 3 ticks, applied at 1000
         * ms, ends at 11000 ms or after its third counted tick, whichever comes first.
         */
        boolean hasEnded(final long nowMillis) {
            return (profile.getTimeoutMillis() > 0 && nowMillis - appliedAtMillis >= profile.getTimeoutMillis())
                    || (profile.getMaxTickCount() > 0 && tickCount >= profile.getMaxTickCount());
        }
    }

    @NonNull private final ConfigWithoutIntegration.Common common;
    @NonNull private final FocusMonitor focusMonitor;
    @NonNull private final ThreadPool threadPool;
    /**
     * Copy-on-write, so dispatch can iterate without the lock while addListener runs on another
     * thread. A listener added during a dispatch is seen from the next event on.
     */
    @NonNull private final List<IListener> listeners = new CopyOnWriteArrayList<>();
    @NonNull private final Object lock = new Object();
    /**
     * The focus value passed in is ignored; scheduleLocked reads focusMonitor.isFocused itself.
     */
    @NonNull private final FocusMonitor.IListener focusListener = isFocused -> {
        synchronized (lock) {
            // Coming back to the foreground polls at once; losing focus cancels the next tick.
            scheduleLocked(true);
        }
    };

    /**
     * Keyed by profile name. The smallest period among these sets the polling rate, and an empty
     * map stops polling.
     */
    @GuardedBy("lock") @NonNull private final Map<String, ActiveProfile> profiles = new HashMap<>();
    /** Ids already offered to the listeners (or consumed), never offered again. */
    @GuardedBy("lock") @NonNull private final Set<Integer> offeredIds = new HashSet<>();
    @GuardedBy("lock") @Nullable private ProjectId projectId;
    @GuardedBy("lock") @Nullable private AuthToken authToken;
    /** Created by the first start(), so a manager that is never started holds no thread. */
    @GuardedBy("lock") @Nullable private ScheduledExecutorService scheduler;
    /**
     * The pending delayed tick, kept so a reschedule can cancel it and carry its remaining delay
     * over. It is null while nothing is pending and once a tick has begun running.
     */
    @GuardedBy("lock") @Nullable private ScheduledFuture<?> nextTick;
    /** Bumped on every (re)scheduling, so a tick that was replaced while starting does nothing. */
    @GuardedBy("lock") private long tickGeneration = 0;
    /**
     * True from the moment a tick decides to poll until its query completes, whether it succeeds
     * or fails; this keeps polls from overlapping.
     */
    @GuardedBy("lock") private boolean pollInFlight = false;
    /**
     * Once set it is never cleared: start fails, ticks and dispatch stop, and scheduling does
     * nothing.
     */
    @GuardedBy("lock") private boolean isShutdown = false;

    PrivonorEventManager(
            @NonNull final ConfigWithoutIntegration.Common common,
            @NonNull final FocusMonitor focusMonitor,
            @NonNull final ThreadPool threadPool) {
        this.common = common;
        this.focusMonitor = focusMonitor;
        this.threadPool = threadPool;
    }

    /**
     * Rescheduling here can only bring the next tick forward, because scheduleLocked keeps the
     * earlier of the pending delay and the new shortest period.
     */
    void applyQueryProfile(@NonNull final String name, @NonNull final EventQueryProfile profile) {
        synchronized (lock) {
            // Applying a name again restarts its timeout and tick count.
            profiles.put(name, new ActiveProfile(profile, nowMillis()));
            Logger.debug("[PrivonorEventManager] Applied query profile '%s': %s", name, profile);
            scheduleLocked(false);
        }
    }

    void applyQueryProfile(@NonNull final QueryProfileArgs args) {
        applyQueryProfile(args.name, args.profile);
    }

    void purgeQueryProfile(@NonNull final QueryProfileArgs args) {
        synchronized (lock) {
            // Only an actual removal reschedules. Purging the last profile leaves no period, so
            // the pending tick is cancelled and polling stops.
            if (profiles.remove(args.name) != null) {
                Logger.debug("[PrivonorEventManager] Purged query profile '%s'", args.name);
                scheduleLocked(false);
            }
        }
    }

    void addListener(@NonNull final IListener listener) {
        listeners.add(listener);
    }

    /**
     * Sets the project and token used by every request; a later call replaces them. The first
     * call begins polling.
     */
    @NonNull
    Either<Error, Unit> start(@NonNull final ProjectId projectId, @NonNull final AuthToken authToken) {
        synchronized (lock) {
            // A shut-down manager cannot be restarted; the call returns a left and leaves the old
            // project and token in place.
            if (isShutdown) {
                return Either.left(Error.of("[PrivonorEventManager] Cannot start after shutdown"));
            }
            // Replaced on every call, so a running poller picks up a new token at its next tick,
            // because tick reads both under the lock.
            this.projectId = projectId;
            this.authToken = authToken;
            // A non-null scheduler marks that the first start has already happened.
            if (scheduler == null) {
                // A daemon thread does not keep the process alive on its own.
                scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    final Thread thread = new Thread(runnable, "PrivonorEventManager");
                    thread.setDaemon(true);
                    return thread;
                });
                focusMonitor.addListener(focusListener);
                Logger.debug("[PrivonorEventManager] Started (projectId=%d)", projectId.value);
                // The first tick runs at once if a profile is already active and the app is
                // focused. Otherwise scheduleLocked waits for one of those to change.
                scheduleLocked(true);
            } else {
                Logger.debug("[PrivonorEventManager] Auth token updated (projectId=%d)", projectId.value);
            }
            return Either.rightUnit();
        }
    }

    void shutdown() {
        synchronized (lock) {
            if (isShutdown) {
                return;
            }
            // Profiles are cleared and nextTick dropped so nothing reschedules. A poll already in
            // flight still completes, but dispatch returns at its first event once it sees
            // isShutdown.
            isShutdown = true;
            focusMonitor.removeListener(focusListener);
            profiles.clear();
            nextTick = null;
            if (scheduler != null) {
                // shutdownNow also drops the pending delayed tick.
                scheduler.shutdownNow();
            }
            Logger.debug("[PrivonorEventManager] Shut down");
        }
    }

    @Nullable
    ProjectId getProjectId() {
        synchronized (lock) {
            return projectId;
        }
    }

    /**
     * Fetches and parses the whole feed now. Nothing is offered to the listeners.
     */
    @NonNull
    CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents() {
        // The project and token are copied under the lock and the request is made outside it, so a
        // slow network never holds the lock. No ids are added to offeredIds here, so a later poll
        // may still offer the same events.
        final ProjectId projectId;
        final AuthToken authToken;
        synchronized (lock) {
            projectId = this.projectId;
            authToken = this.authToken;
        }
        if (projectId == null || authToken == null) {
            return FutureUtils.completedAsLeft(Error.of("[PrivonorEventManager] Events requested before start"));
        }
        return queryEvents(projectId, authToken);
    }

    /**
     * Marks the event processed on the server.
     */
    @NonNull
    CompletableFuture<Either<Error, Unit>> consumeEvent(final int eventId) {
        // The id is recorded even when there is no token yet and the call returns an error, so
        // that event is never offered afterwards.
        final AuthToken authToken;
        synchronized (lock) {
            authToken = this.authToken;
            // A poll already in flight may still return this event; it must not be offered then.
            offeredIds.add(eventId);
        }
        if (authToken == null) {
            return FutureUtils.completedAsLeft(Error.of("[PrivonorEventManager] Consume requested before start (id=%d)", eventId));
        }
        return FutureUtils.mapRight(
                Server.markEventAsync(authToken, eventId, threadPool.getExecutorService()),
                ignored -> {
                    Logger.debug("[PrivonorEventManager] Marked event as processed (id=%d)", eventId);
                    return Unit.getInstance();
                },
                threadPool.getExecutorService());
    }

    // region Polling
    private static long nowMillis() {
        // Uses the monotonic nanoTime clock, so profile timeouts ignore wall-clock changes; the
        // values only make sense as differences.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * Schedules the next tick after the smallest active period, or at once, never later than a
     * tick already pending. Without a period, focus, start or after shutdown, nothing is pending.
     */
    @GuardedBy("lock")
    private void scheduleLocked(final boolean immediately) {
        // The smallest period across the active profiles, empty when none is active.
        final OptionalLong period = profiles.values().stream()
                .mapToLong(active -> active.profile.getPeriod().getPeriodMillis())
                .min();
        // Without immediately, the delay is that period: profiles of 5000 and 2000 ms give 2000.
        // The orElse(0) value is never scheduled, because period must be present below.
        long delayMillis = immediately ? 0 : period.orElse(0);
        if (nextTick != null) {
            // A pending tick that is due sooner keeps its time: with 800 ms left and a new delay
            // of 2000, the new tick still fires in 800 ms. A negative remaining delay counts as 0,
            // and the old future is cancelled either way.
            delayMillis = Math.min(delayMillis, Math.max(0, nextTick.getDelay(TimeUnit.MILLISECONDS)));
            nextTick.cancel(false);
            nextTick = null;
        }
        // Bumped even when nothing gets scheduled. cancel(false) does not stop a tick that has
        // already begun, so this bump is what makes such a tick return at its first check.
        final long generation = ++tickGeneration;
        // Start, a focus change or a new profile each call back here and so resume polling.
        if (scheduler != null && !isShutdown && period.isPresent() && focusMonitor.isFocused()) {
            nextTick = scheduler.schedule(() -> tick(generation), delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    @GuardedBy("lock")
    private void removeEndedProfilesLocked(final long nowMillis) {
        // Ended profiles leave the map, so the next scheduleLocked computes its period without
        // them.
        profiles.entrySet().removeIf(entry -> {
            final boolean hasEnded = entry.getValue().hasEnded(nowMillis);
            if (hasEnded) {
                Logger.debug("[PrivonorEventManager] Query profile '%s' has ended", entry.getKey());
            }
            return hasEnded;
        });
    }

    private void tick(final long generation) {
        final ProjectId projectId;
        final AuthToken authToken;
        synchronized (lock) {
            // Returns without rescheduling when replaced, shut down or not started; whatever
            // replaced this tick has already done the scheduling.
            if (generation != tickGeneration || isShutdown || this.projectId == null || this.authToken == null) {
                return;
            }
            // Cleared first so the scheduleLocked below does not take this running tick's own zero
            // or past delay as a pending deadline and fire again at once.
            nextTick = null;
            final long now = nowMillis();
            // Profiles that ran out of time are dropped before deciding, so an expired profile
            // never causes one more request.
            removeEndedProfilesLocked(now);
            // A tick that finds the previous poll still running is skipped and not counted.
            final boolean poll = !pollInFlight && !profiles.isEmpty();
            if (poll) {
                pollInFlight = true;
                // Counting and then removing again lets a profile reach its tick limit on this
                // very poll. With a limit of 3, the third poll counts to 3, and the profile is
                // gone before the next schedule.
                profiles.values().forEach(active -> active.tickCount++);
                removeEndedProfilesLocked(now);
            }
            // Copied while locked, so the request uses one consistent project and token pair even
            // if start replaces them meanwhile.
            projectId = this.projectId;
            authToken = this.authToken;
            // Rescheduled before the request, so tick timing does not depend on how long the poll
            // takes. A tick that arrives while this poll runs is skipped through pollInFlight.
            scheduleLocked(false);
            if (!poll) {
                return;
            }
        }
        // pollInFlight is cleared in finally, so a failed query or an exception escaping dispatch
        // still lets later ticks poll.
        queryEvents(projectId, authToken).whenComplete((either, throwable) -> {
            try {
                if (throwable != null) {
                    Logger.warn(throwable, "[PrivonorEventManager] Events query failed");
                } else {
                    either.voidFold(Logger::warn, this::dispatch);
                }
            } finally {
                synchronized (lock) {
                    pollInFlight = false;
                }
            }
        });
    }

    /**
     * Runs on the pool, one poll at a time, and never under the lock: listeners may call back
     * into this manager.
     */
    private void dispatch(@NonNull final List<PrivonorEvent> events) {
        for (final PrivonorEvent event : events) {
            // The shutdown check and claiming the id share one lock section. add returns false for
            // an id already offered or consumed, so such an event is skipped.
            synchronized (lock) {
                if (isShutdown) {
                    return;
                }
                if (!offeredIds.add(event.getId())) {
                    continue;
                }
            }
            // Stays empty when no listener claims the event. A throwing listener also ends the
            // search, so later listeners never see that event, and its id is already marked
            // offered.
            Optional<ListenerResult> result = Optional.empty();
            try {
                for (final IListener listener : listeners) {
                    result = listener.onEvent(event);
                    if (result.isPresent()) {
                        break;
                    }
                }
            } catch (final RuntimeException e) {
                Logger.error(e, "[PrivonorEventManager] A listener failed on the event (id=%d)", event.getId());
            }
            if (!result.isPresent()) {
                Logger.debug("[PrivonorEventManager] No listener claimed the event (id=%d)", event.getId());
            } else if (result.get() == ListenerResult.CONSUME) {
                consumeEvent(event.getId()).thenAccept(consumed -> consumed.ifLeft(error ->
                        Logger.warn("[PrivonorEventManager] Failed to consume the event (id=%d): %s", event.getId(), error)));
            } else {
                Logger.debug("[PrivonorEventManager] The event was handled (id=%d)", event.getId());
            }
        }
    }
    // endregion

    // region Feed
    @NonNull
    private CompletableFuture<Either<Error, List<PrivonorEvent>>> queryEvents(
            @NonNull final ProjectId projectId,
            @NonNull final AuthToken authToken) {
        // Timing is measured only with debug enabled; otherwise timer stays null and nothing is
        // logged.
        final @Nullable StartStopWatch timer = common.isDebugEnabled() ? new StartStopWatch() : null;
        return FutureUtils.map(
                Server.queryEventsAsync(projectId, authToken, threadPool.getExecutorService()),
                either -> {
                    if (timer != null) {
                        timer.stop("[PrivonorEventManager] Queried events", Logger::verbose);
                    }
                    // The array is parsed on the pool executor as part of this mapping step.
                    return either.mapRight(PrivonorEventManager::parseEvents);
                },
                threadPool.getExecutorService());
    }

    /**
     * Elements without a readable object or integer "id", and events that fail to parse, are
     * logged and skipped.
     */
    @NonNull
    private static List<PrivonorEvent> parseEvents(@NonNull final JSONArray array) {
        // Sized for the whole array, but skipped elements leave the list shorter: three elements
        // with one missing its id yield two events.
        final List<PrivonorEvent> events = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json;
            final int id;
            try {
                json = array.getJSONObject(i);
                // The id is read before PrivonorEvent.parse, so an element without one is skipped
                // with its index logged.
                id = json.getInt("id");
            } catch (final JSONException e) {
                Logger.warn(e, "[PrivonorEventManager] Skipping an unreadable event at index %d", i);
                continue;
            }
            PrivonorEvent.parse(id, json).voidFold(Logger::warn, events::add);
        }
        return events;
    }
    // endregion
}
