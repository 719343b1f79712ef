package bridge

import ai.velvatro.sdk.VelvatroSdk
import ai.velvatro.sdk.campaign.CampaignWebviewActivity
import ai.velvatro.sdk.request.CampaignResponse
import ai.velvatro.sdk.request.CampaignType
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import util.DebugLog
import session.SessionKeys

/**
 * 캠페인 액티비티 런처
 */
internal object CampaignLauncher {
    /**
     * 캠페인 응답 결과를 기반으로 캠페인 액티비티 실행
     * @param response SDK 캠페인 응답 객체
     * @param isDirectStart true 이면 시작 딜레이 없이 실행
     */
    fun launchFromResponse(response: CampaignResponse, isDirectStart: Boolean = false) {
        // Without an initialized SDK object nothing is launched and no pending URL is stored.
        val turboObj = VelvatroSdk.instance.current()
        if (turboObj == null) {
            DebugLog.logError("The velvaTro object wat not initialized.")
            return
        }

        // The pre-campaign URL is the default; a non-empty code-campaign URL overrides it.
        var fireUrl = response.params()[CampaignType.PRECAMPAIGN.key()]
        //코드 캠페인
        val codeFireUrl = response.params()[CampaignType.CODECAMPAIGN.key()]
        if (!TextUtils.isEmpty(codeFireUrl)) {
            fireUrl = codeFireUrl
        }
        // If neither URL is set, nothing is launched and the pending URL is left unchanged.
        if(TextUtils.isEmpty(fireUrl)) return

        val launchDelay = VelvatroSdk.CampaignControl.launchDelay()
        val activityNames = VelvatroSdk.CampaignControl.activityNames()
        val activitySetSize = activityNames.size
        val currentActivity = turboObj.currentActivity()
        val lastActivity = turboObj.lastActivity()

        /**
         * 캠페인 시작 딜레이 체크
         * - @isDirectStart 가 true 일때는 딜레이를 적용하지 않음
         */
        val delay = if (isDirectStart) 0 else launchDelay
        // An empty activity set places no limit on which screen may launch. Otherwise a match on
        // either the current or the last activity's class name is enough.
        if (activitySetSize > 0) {
            //시작이 가능한 액티비티 세트가 존재하는 경우
            if (activityNames.contains(currentActivity?.javaClass?.name)
                || activityNames.contains(lastActivity?.javaClass?.name)) {
                scheduleLaunch(delay, fireUrl, currentActivity)
            } else {
                //현재 액티비티, 마지막 액티비티가 일치되는 아이템이 현재 시작 가능 세트와 일치하지 않는 경우
                //캠페인 대기 상태 처리
                VelvatroSdk.CampaignControl.setPendingUrl(fireUrl)
            }
        } else {
            scheduleLaunch(delay, fireUrl, currentActivity)
        }
    }

    /**
     * 딜레이 스케줄링 기반으로 캠페인 실행 가능 여부 결정
     * @param delay 캠페인 시작 딜레이
     * @param toUrl 실행 액티비티 url
     * @param currentActivity 현재 액티비티
     */
    fun scheduleLaunch(delay: Int, toUrl: String, currentActivity: Activity?) {
        // The delay is in seconds. For example, 3 is posted 3000 ms later on the main thread. A
        // negative delay only stores the URL as pending.
        if (delay > 0) {
            //일정 시간 이후 진입인 경우
            Handler(Looper.getMainLooper()).postDelayed({
                //캠페인 진입 시작 딜레이 적용 초단위
                startCampaignActivity(delay, toUrl, currentActivity)
            }, (delay * 1000).toLong())
        } else if (delay == 0) {
            //바로 진입하는 경우
            startCampaignActivity(delay, toUrl, currentActivity)
        } else {
            //그 외의 경우 캠페인 대기 상태로 저장
            VelvatroSdk.CampaignControl.setPendingUrl(toUrl)
        }
    }

    fun startCampaignActivity(delay: Int, url: String?, currentActivity: Activity?) {
        var launchActivity = currentActivity
        // Only delayed launches check the activity again, because the user may have left an
        // allowed screen during the wait; they start from the activity checked. An immediate
        // launch relies on the caller's check.
        if(delay > 0) {
            //딜레이 시간 이후 다시 액티비티 상태를 비교한다.
            val turboObj = VelvatroSdk.instance.current()
            if (turboObj == null) {
                DebugLog.logError("The velvaTro object wat not initialized.")
                return
            }

            val activityAfterDelay = turboObj.currentActivity()
            launchActivity = activityAfterDelay

            val activityNames = VelvatroSdk.CampaignControl.activityNames()
            // An empty activity set skips this check.
            if(activityNames.size > 0 && !activityNames.contains(activityAfterDelay?.javaClass?.name)) {
                //현재 액티비티가 시작 가능 액티비티가 아닌 경우
                VelvatroSdk.CampaignControl.setPendingUrl(url)
                return
            }
        }

        try {
            val i = Intent(launchActivity, CampaignWebviewActivity::class.java)
            i.putExtra(SessionKeys.Extras.campaignUrlKey(), url)
            // If a CampaignWebviewActivity is already in the task, the activities above it are
            // cleared.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The launch URL is recorded and the pending URL is cleared before starting. With a
            // null launchActivity the Intent above throws, so nothing starts and neither happens.
            VelvatroSdk.instance.setLaunchUrl(url)
            VelvatroSdk.CampaignControl.setPendingUrl(null)
            launchActivity?.startActivity(i)
        } catch (e: Exception) {
            // A failed start is only logged.
            DebugLog.logException("Start campaign activity exception. exception info:$e")
        }
    }
}
