package com.orange.labs.mobilecarbonalyser

import android.app.AlarmManager
import android.app.IntentService
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.JobIntentService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Robolectric's job scheduler keeps the jobs and drops their work; this one also keeps the work,
 * so that it can be handed to the service as Android would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class RecordingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        // The component is set from the job so that runServices can build the service from the
        // intent; the work item's intent is copied first.
        AndroidSystem.work.add(Intent(work.intent).setComponent(job.service))
        return super.enqueue(job, work)
    }
}

/** Plays Android's part for the SDK's services, jobs and alarms. */
object AndroidSystem {
    /**
     * Filled by RecordingJobScheduler and drained by runServices, oldest first.
     */
    val work = ConcurrentLinkedQueue<Intent>()

    /** Runs the started services and the enqueued job work, and what they start, until none is left. */
    fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        var runs = 0
        while (true) {
            // Fails after 999 rounds, so services that start each other stop the test instead of
            // hanging it.
            check(++runs < 1000) { "services keep starting each other" }
            // Runs posted work first, so that work it enqueues or starts is seen on this round.
            ShadowLooper.idleMainLooper()
            val queued = work.poll()
            // Queued job work goes first; a started service is taken only when no work is left.
            val started = if (queued == null) shadowOf(app).nextStartedService else null
            val intent = queued ?: started ?: return
            val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().get()
            when {
                // From Android 8 a JobIntentService only takes work from the job scheduler.
                service is JobIntentService && started != null -> {}
                // onHandleWork is protected, so it is reached by reflection.
                service is JobIntentService -> call(service, "onHandleWork", intent)
                service is IntentService -> call(service, "onHandleIntent", intent)
                else -> service.onStartCommand(intent, 0, 1)
            }
        }
    }

    private fun call(service: Service, method: String, intent: Intent) {
        var type: Class<*>? = service.javaClass
        while (type != null) {
            // Searches from the concrete class upward, so the most derived declaration is the one
            // called; if no class declares it, nothing runs.
            type.declaredMethods.firstOrNull { it.name == method }?.let {
                it.isAccessible = true
                it.invoke(service, intent)
                return
            }
            type = type.superclass
        }
    }

    /** Sets the device clock, which starts near 1970 under Robolectric, to today. */
    fun useWallClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    }

    /** Lets the given time pass: the alarms fire in turn when they fall due, and what they start runs. */
    fun fireAlarms(afterMillis: Long) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(manager)
        val end = SystemClock.uptimeMillis() + afterMillis
        // Runs pending services first, so alarms they set are counted.
        runServices()
        while (true) {
            // The delay of each alarm from now, on its own clock.
            fun delay(alarm: ShadowAlarmManager.ScheduledAlarm) = alarm.triggerAtTime -
                if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) ShadowSystem.currentTimeMillis()
                else SystemClock.elapsedRealtime()
            val alarm = alarms.scheduledAlarms.minByOrNull { delay(it) }
            // Stops when no alarm is left or the next one falls due after the end.
            if (alarm == null || SystemClock.uptimeMillis() + delay(alarm) > end) break
            // An overdue alarm has a negative delay; it fires at once and the clock is not moved
            // back.
            ShadowLooper.idleMainLooper(maxOf(0, delay(alarm)), TimeUnit.MILLISECONDS)
            // Cancelled before it is sent, so an alarm the handler sets again is not removed
            // afterwards.
            manager.cancel(alarm.operation)
            alarm.operation?.send()
            runServices()
        }
        // Lets the rest of the time pass up to the end.
        ShadowLooper.idleMainLooper(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
    }
}
