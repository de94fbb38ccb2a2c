/*
 * Runs a daily WorkManager job that fetches 14 random skins from the API and posts one
 * notification showing their heads. startSchedule queues a single unique one-time request under
 * TAG with a random afternoon delay. doWork downloads the skins synchronously, turns them into
 * head bitmaps, calls notifyNewSkins, then reLaunchWork cancels the unique work and calls
 * startSchedule again. The job therefore repeats as a chain of one-shot requests, not as a
 * periodic request.
 */
package com.norlavik.pvpskins.jobs

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.norlavik.pvpskins.R
import com.norlavik.pvpskins.data.dto.SkinsInfoData
import com.norlavik.pvpskins.data.network.Api
import com.norlavik.pvpskins.data.network.ApiClient
import com.norlavik.pvpskins.data.viewmodel.MainViewModel
import com.norlavik.pvpskins.ui.activities.MainActivity
import com.norlavik.pvpskins.ui.views.minecraftskinrender.SkinRender
import com.norlavik.pvpskins.utils.Base64Util
import com.norlavik.pvpskins.utils.MyConfig

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

import retrofit2.Response

/**
 * A plain Worker, so doWork runs on a background thread and may block on network calls.
 */
class CheckNewSkins(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    companion object {
        const val TAG = "daily_job_check_pvp_skins"
        /**
         * Fixed id, so each new run replaces the previous notification instead of adding another
         * one.
         */
        const val NOTIFY_ID = 5513

        /**
         * The call to get() blocks until WorkManager returns the states of the unique work, so no
         * request is queued while a run is pending or active.
         */
        fun startSchedule(workManager: WorkManager) {
            val statuses: List<WorkInfo> = workManager.getWorkInfosForUniqueWork(TAG).get()
            if (!isWorkScheduled(statuses)) {
                val currentDate = Calendar.getInstance()
                val dueDate = Calendar.getInstance()
                val myConstraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                // Random execution time between 14:00 and 20:59
                dueDate.set(Calendar.HOUR_OF_DAY, (14..20).random())
                dueDate.set(Calendar.MINUTE, (0..59).random())
                dueDate.set(Calendar.SECOND, 0)
                // After setting only the hour and minute, dueDate is still today, so the run moves
                // to the next day. For example, at 10:00 a random 16:30 becomes 16:30 tomorrow, a
                // delay of about 30.5 hours.
                if (DateUtils.isToday(dueDate.timeInMillis)) {
                    dueDate.add(Calendar.HOUR_OF_DAY, 24)
                }
                val timeDiff = dueDate.timeInMillis - currentDate.timeInMillis
                val mywork = OneTimeWorkRequest.Builder(CheckNewSkins::class.java)
                    .setConstraints(myConstraints)
                    .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                    .addTag(TAG)
                    .build()
                // REPLACE drops any finished or cancelled request left under the same unique name.
                workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, mywork)
                Log.e("WORK MANAGER", "START WORK")
            }else{
                Log.e("WORK MANAGER", "ALREADY WORK")
            }
        }

        /**
         * A null or empty list means nothing is queued, so the result is false.
         */
        private fun isWorkScheduled(workInfos: List<WorkInfo>?): Boolean {
            if (workInfos.isNullOrEmpty()) return false
            // The state of the last entry decides the result
            var running = false
            for (info in workInfos) {
                running = info.state == WorkInfo.State.RUNNING || info.state == WorkInfo.State.ENQUEUED
            }
            return running
        }
    }

    override fun doWork(): ListenableWorker.Result {
        val listSkins = ArrayList<Bitmap>()
        val listIDS = ArrayList<Int>()
        // Ids of the skins in listSkins, in the same order, so a failed request shifts no head.
        val listSkinIds = ArrayList<Int>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val open = preferences.getBoolean(MyConfig.NOTIFICATION_SKINS,true)
        if (open) {
            // Picks 14 distinct ids from 0 to MAX_SKINS inclusive. The loop only ends if that
            // range holds at least 14 values.
            while (listIDS.size < 14) {
                val randomId = (0..MyConfig.MAX_SKINS).random()
                if (!listIDS.contains(randomId)) {
                    listIDS.add(randomId)
                }
            }
            for (id in listIDS) {
                // An IOException skips only that id, so the other skins still load and a failed
                // request produces no entry.
                try {
                    val service = ApiClient.getApiClient().create(Api::class.java)
                    val call =
                        service.getData(MainViewModel.GET_ALL_DATA_FROM_SKIN_NEW, id.toString(), MyConfig.DATABASE)
                    // Synchronous, so that listSkins is filled before the notification is built.
                    val response: Response<SkinsInfoData> = call.execute()
                    // Responses with no body or no id add nothing to either list.
                    if (response.body() != null) {
                        if (response.body()!!.id != null) {
                            var skinBitMap =
                                Base64Util.decodeBase64WithoutSubString(response.body()!!.image)
                            // Skins that isOldSkin flags go through convertSkin before
                            // checkSameParts and head extraction.
                            if (SkinRender.isOldSkin(skinBitMap)) {
                                skinBitMap = SkinRender.convertSkin(skinBitMap)
                            }
                            listSkins.add(
                                SkinRender.checkSameParts(skinBitMap)!!
                            )
                            listSkinIds.add(id)
                        }
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
            val listHeads = ArrayList<Bitmap>()
            listSkins.forEach { skin ->
                listHeads.add(SkinRender.getHeadFrontOfSkin(skin))
            }
            // listIDS always holds 14 entries here, so listSkins decides whether anything is
            // posted. If every request failed, no notification is shown.
            if (listIDS.size > 0 && listSkins.size > 0) {
                notifyNewSkins(listHeads, listSkinIds)
            }
        }
        // Runs even when the preference turns notifications off, so the daily chain keeps going.
        reLaunchWork()
        return Result.success()
    }

    private fun reLaunchWork() {
        // This worker is still RUNNING under TAG at this point. Without the cancel,
        // isWorkScheduled would return true and no next run would be queued.
        WorkManager.getInstance(applicationContext).cancelUniqueWork(TAG)
        val workManager = WorkManager.getInstance(applicationContext)
        startSchedule(workManager)
    }

    private fun notifyNewSkins(listBitmap: List<Bitmap>, listIDs: List<Int>) {
        val appContext = applicationContext
        // The tap on the notification body opens MainActivity with the newskins extra.
        // FLAG_IMMUTABLE is added only from API 23.
        var generatePendingIntentFlag = PendingIntent.FLAG_ONE_SHOT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            generatePendingIntentFlag = generatePendingIntentFlag or PendingIntent.FLAG_IMMUTABLE
        }
        val notificationIntent = Intent(appContext, MainActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        notificationIntent.putExtra("newskins", true)
        val contentIntent =
            PendingIntent.getActivity(appContext, 0, notificationIntent, generatePendingIntentFlag)
        val mNotificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. The channel uses TAG as its id and no sound, so the
        // notification posts silently there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(TAG, appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            mChannel.setSound(null, null)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        val collapsedView = RemoteViews(appContext.packageName, R.layout.notification_collapse)
        val identifiers =
            listOf(
                R.id.skin_notification_1,
                R.id.skin_notification_2,
                R.id.skin_notification_3,
                R.id.skin_notification_4,
                R.id.skin_notification_5,
                R.id.skin_notification_6,
                R.id.skin_notification_7,
                R.id.skin_notification_8,
                R.id.skin_notification_9,
                R.id.skin_notification_10,
                R.id.skin_notification_11,
                R.id.skin_notification_12,
                R.id.skin_notification_13,
                R.id.skin_notification_14
            )
        // The index walks identifiers and listIDs in step with listBitmap. listBitmap has at most
        // 14 heads, one per slot id.
        var i = -1
        for (head in listBitmap) {
            i++
            collapsedView.setImageViewBitmap(identifiers[i], head)
            val intent = Intent(appContext, MainActivity::class.java)
            // A unique action keeps each slot's Intent from matching another one, so each
            // PendingIntent keeps its own skinOpen extra.
            intent.action = System.currentTimeMillis().toString()
            val extra = Bundle()
            extra.putInt("skinOpen", listIDs[i])
            intent.putExtras(extra)
            intent.putExtra("skinOpen", listIDs[i])
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            var generateClickIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                generateClickIntentFlag =
                    generateClickIntentFlag or PendingIntent.FLAG_IMMUTABLE
            }
            // The skin id serves as request code, and the 14 ids are distinct. FLAG_UPDATE_CURRENT
            // refreshes the extras if an equal PendingIntent from an earlier run still exists.
            val clickIntent = PendingIntent.getActivity(
                appContext,
                listIDs[i],
                intent,
                generateClickIntentFlag
            )
            // Tapping a head opens MainActivity with that head's skin id in skinOpen.
            collapsedView.setOnClickPendingIntent(identifiers[i], clickIntent)
        }

        // The builder uses the TAG channel id. Below API 26 no channel is created and the id is
        // ignored.
        val mBuilder = NotificationCompat.Builder(appContext, TAG)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(appContext.getString(R.string.app_name))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomContentView(collapsedView)
            .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
            .setContentIntent(contentIntent)
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build())
    }
}
