/*
 * Hosts the whole native UI in one composable. It remembers all shared screen state, picks a
 * screen from the string in selectedRoute, and draws the alert screen on top when an active
 * reminder is passed in. Navigation is done by writing selectedRoute, through the small action
 * objects each screen receives. onboardingInProgress hides the tab bar and back button. The
 * repository's observeAll flow feeds allReminderItems, which home, me, both edit paths and the
 * alert overlay read. On first composition, reminders are rescheduled off the main thread.
 */
package com.prironia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.prironia.app.alert.ActiveReminder
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.alert.AlarmReminderActionScheduler
import com.prironia.app.alert.NotificationActionHandler
import com.prironia.app.alert.ReminderAlertService
import com.prironia.app.alert.ReminderAudioPreference
import com.prironia.app.data.ReminderRepositoryItem
import com.prironia.app.data.local.PrironiaDatabaseProvider
import com.prironia.app.nativeops.NativeAsrConfigClient
import com.prironia.app.nativeops.NativeAppVersionClient
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.UserReminderPreferences
import com.prironia.app.speech.SpeechEnginePriorityStore
import com.prironia.app.ui.alert.NativeAlertScreen
import com.prironia.app.ui.all.AllRemindersScreen
import com.prironia.app.ui.create.CreateReminderScreen
import com.prironia.app.ui.create.ReminderEditTarget
import com.prironia.app.ui.feedback.FeedbackScreen
import com.prironia.app.ui.today.TodayReminderScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When activeReminder is non-null, NativeAlertScreen is drawn over whatever route is showing; when
 * it is null, only the routed screen appears.
 */
@Composable
fun PrironiaApp(activeReminder: ActiveReminder? = null) {
    // context goes where toasts and screens need it, while appContext goes to the stores, the
    // repository and the schedulers.
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Tied to this composition, so coroutines launched on it are cancelled if PrironiaApp leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val homeRepository = remember { PrironiaDatabaseProvider.repository(appContext) }

    // Computed once from the onboarding store and whether a saved auth session exists.
    // Recompositions keep the remembered value and do not read the store again.
    val selectedRoute = remember {
        mutableStateOf(
            NativeOnboardingStateStore.initialRoute(
                appContext,
                hasExistingSession = NativeAuthSessionStore.current(appContext) != null,
            ),
        )
    }
    // True whenever the first route is not "home", for example "privacy". It stays true until an
    // onboarding action that receives it changes it.
    val onboardingInProgress = remember { mutableStateOf(selectedRoute.value != "home") }
    // accountRevision is bumped by the account and profile pages and read by AccountHubScreen.
    // permissionRevision is handed to the reliability screens.
    val accountRevision = remember { accountRevisionState() }
    val permissionRevision = remember { PermissionRevisionState() }
    val editTarget = remember { mutableStateOf<ReminderEditTarget?>(null) }
    val createInitialText = remember { initialTextState() }
    val lastCompletedContent = remember { LastCompletedContentState() }
    // A home tap sets this, the "all" screen receives it as initialOccurrenceId, and
    // ClearPendingExecutionOccurrence empties it once the screen has used it.
    val pendingExecutionOccurrenceId = remember { mutableStateOf<Long?>(null) }
    // Shared by the privacy, reliability guide and speech engine screens, so download progress
    // written on one screen shows on the others.
    val offlineModelStatus = remember { mutableStateOf("") }
    val expandOverdue = remember { mutableStateOf(false) }
    // The flow is remembered so recomposition does not create a new one. The list is empty until
    // the flow first emits.
    val allReminderItems = remember { homeRepository.observeAll() }.collectAsState(emptyList<ReminderRepositoryItem>())
    val reminderCompletionActions = remember {
        RepositoryReminderCompletionActions(homeRepository, AlarmReminderActionScheduler(appContext))
    }
    val alertHandler = remember { NotificationActionHandler(homeRepository, AlarmReminderActionScheduler(appContext)) }
    // Each preference is read once here. Actions such as PrironiaAppDefaultLevelAction and
    // SaveQuietHoursAction update these states, so screens see changes without reading the store
    // again.
    val defaultReminderLevel = remember { mutableStateOf(levelLabel(UserReminderPreferences.readDefaultLevel(appContext))) }
    val quietHours = remember { mutableStateOf(UserReminderPreferences.readQuietHours(appContext)) }
    val speechPriorityOptions = remember { mutableStateOf(SpeechEnginePriorityStore.readPriorityOptions(appContext)) }
    val reminderAudioEnabled = remember { mutableStateOf(ReminderAudioPreference.isEnabled(appContext)) }
    val asrConfigStatus = remember { asrConfigStatusState() }
    val asrConfigClient = remember { NativeAsrConfigClient() }
    // The sync, share, version and offline model pieces toast and copy from their coroutines, so they run on the main thread.
    val mainScope = rememberCoroutineScope { Dispatchers.Main }
    // Kept at app level, so status text survives moving away from and back to the sync, share and
    // update screens.
    val reminderSyncStatus = remember { ReminderSyncStatusState() }
    val shareStatus = remember { ShareStatusState() }
    val versionStatus = remember { VersionStatusState() }
    val versionClient = remember { NativeAppVersionClient() }

    // Runs once when PrironiaApp enters composition. runCatching swallows any rescheduling
    // failure, so a failure does not end the launch.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { rescheduleOnLaunch(homeRepository, appContext) } }
    }

    // Read here, so any write to selectedRoute recomposes and switches the screen.
    val route = selectedRoute.value
    val tabRow = prironiaTabRow(PrironiaNativeShellSpec.tabs(), createInitialText, selectedRoute, editTarget)
    val showChrome = !onboardingInProgress.value
    Box(Modifier.fillMaxSize()) {
        // The bottom bar is composed only after onboarding.
        Scaffold(bottomBar = { if (showChrome) tabRow() }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                // The back button appears on any route that is not a tab, and SelectBackRoute
                // decides where it leads.
                if (showChrome && PrironiaNativeShellSpec.tabs().none { it.route == route }) {
                    TextButton(onClick = SelectBackRoute(selectedRoute)) {
                        with(BackButtonLabel) { invoke() }
                    }
                }
                // Each branch builds fresh action objects from the shared states. An unknown route
                // draws nothing but still shows the tab bar and back button when onboarding is
                // over.
                when (route) {
                    "privacy" -> PrivacyScreen(
                        onDecline = ShowAgreementRequiredToast(context),
                        onAccept = AcceptPrivacyAndStartDownload(
                            appContext, context, mainScope, offlineModelStatus, onboardingInProgress, selectedRoute,
                        ),
                        showChoice = onboardingInProgress.value,
                    )
                    "reliabilityGuide" -> ReliabilityGuideScreen(
                        appContext = appContext,
                        context = context,
                        permissionRevision = permissionRevision,
                        offlineModelStatus = offlineModelStatus.value,
                        onDone = FinishReliabilityGuide(appContext, onboardingInProgress, selectedRoute),
                    )
                    "loginOverlay" -> LoginOverlay(
                        onAuthChanged = CompleteOnboardingToHome(accountRevision, onboardingInProgress, selectedRoute),
                        onSkip = DismissOnboardingToHome(onboardingInProgress, selectedRoute),
                    )
                    "home" -> HomeScreen(
                        state = remember(allReminderItems.value) {
                            // Recomputed only when the item list changes. The current time is
                            // taken at that moment, so time passing alone does not refresh the
                            // home state.
                            homeScreenStateOf(allReminderItems.value, System.currentTimeMillis())
                        },
                        expandOverdue = expandOverdue,
                        onSeeAll = SelectAllRoute(selectedRoute),
                        onSeeAllFooter = SelectAllRouteFromFooter(selectedRoute),
                        onTap = SetPendingOccurrenceAndSelectAll(pendingExecutionOccurrenceId, selectedRoute),
                        onSwipeLeft = openEditForOccurrenceAction(
                            context, allReminderItems, editTarget, createInitialText, selectedRoute,
                        ),
                        onSwipeRight = lastCompletedOccurrenceAction(
                            coroutineScope, allReminderItems, lastCompletedContent, reminderCompletionActions, selectedRoute,
                        ),
                        onCreate = OpenCreateAction(editTarget, createInitialText, selectedRoute),
                        onExample = PrironiaAppCreateExampleAction(editTarget, createInitialText, selectedRoute),
                        onStartNow = OpenActiveAlertAction(allReminderItems, appContext),
                    )
                    "encourage" -> EncourageScreen(lastCompletedContent.value, onBackHome = SelectHomeRoute(selectedRoute))
                    "create" -> CreateReminderScreen(
                        initialText = createInitialText.value,
                        editTarget = editTarget.value,
                        defaultLevel = defaultReminderLevel.value.toReminderLevel(),
                        onDone = resetToHomeAction(editTarget, createInitialText, selectedRoute),
                    )
                    "today" -> TodayReminderScreen(
                        onOpenEncourage = OpenEncourageFromToday(lastCompletedContent, selectedRoute),
                        onOpenEdit = OpenOccurrenceEditFromToday(context, allReminderItems, editTarget, createInitialText, selectedRoute),
                    )
                    "all" -> AllRemindersScreen(
                        onOpenEncourage = OpenEncourageFromAll(lastCompletedContent, selectedRoute),
                        onOpenEdit = OpenOccurrenceEditFromAll(context, allReminderItems, editTarget, createInitialText, selectedRoute),
                        initialOccurrenceId = pendingExecutionOccurrenceId.value,
                        onInitialIntentConsumed = ClearPendingExecutionOccurrence(pendingExecutionOccurrenceId),
                    )
                    "me" -> MeScreen(meDashboardStateOf(allReminderItems.value), defaultReminderLevel.value, selectedRoute)
                    "levelPicker" -> LevelPickerScreen(
                        defaultLevel = defaultReminderLevel.value,
                        onPick = PrironiaAppDefaultLevelAction(appContext, defaultReminderLevel, selectedRoute),
                        onCancel = SelectMeRoute(selectedRoute),
                    )
                    "reliabilityHub" -> ReliabilityHubScreen(
                        appContext, context, permissionRevision, quietHours.value, reminderAudioEnabled, onboardingInProgress, selectedRoute,
                    )
                    "quietHours" -> QuietHoursScreen(quietHours.value, onSave = SaveQuietHoursAction(appContext, context, quietHours, selectedRoute))
                    "speechEngines" -> SpeechEnginesScreen(
                        appContext, context, mainScope, speechPriorityOptions, offlineModelStatus, asrConfigStatus, asrConfigClient, selectedRoute,
                    )
                    "apiKey" -> ApiKeyScreen()
                    "accountHub" -> AccountHubScreen(
                        accountRevision = accountRevision.value,
                        reminderSyncStatus = reminderSyncStatus.value,
                        onAccount = PrironiaAppAccountRouteAction(selectedRoute),
                        onProfile = PrironiaAppProfileRouteAction(selectedRoute),
                        onSync = PrironiaAppReminderSyncAction(mainScope, reminderSyncStatus, context),
                    )
                    "account" -> AccountPage(onAuthChanged = IncrementAccountRevisionOnAuthChanged(accountRevision))
                    "profile" -> ProfilePage(onProfileChanged = IncrementAccountRevisionOnProfileChanged(accountRevision))
                    "family" -> FamilyScreen()
                    "share" -> ShareScreen(shareStatus.value, onShare = ShareViaAction(mainScope, shareStatus, context))
                    "aboutHub" -> AboutHubScreen(
                        onAbout = PrironiaAppAboutRouteAction(selectedRoute),
                        onPrivacy = PrironiaAppPrivacyRouteAction(selectedRoute),
                        onUpdate = PrironiaAppUpdateRouteAction(selectedRoute),
                        onDonate = PrironiaAppDonateRouteAction(selectedRoute),
                    )
                    "about" -> AboutScreen()
                    "update" -> UpdateScreen(
                        versionStatus.value,
                        onCheck = PrironiaAppVersionCheckAction(mainScope, versionStatus, versionClient, context),
                    )
                    "donate" -> DonateScreen()
                    "helpHub" -> HelpHubScreen(
                        onFeedback = PrironiaAppFeedbackRouteAction(selectedRoute),
                        onCommunity = PrironiaAppCommunityRouteAction(selectedRoute),
                    )
                    "feedback" -> OnboardingPage { FeedbackScreen() }
                    "community" -> CommunityScreen()
                    else -> Unit
                }
            }
        }
        // Placed after the Scaffold inside the Box, so it draws on top of every route.
        if (activeReminder != null) {
            // Surface takes the touches, so nothing under the alert reacts to them. The actions
            // toast, so they run on the main thread.
            Surface(Modifier.fillMaxSize()) {
                // scheduledAtMillis is 0L when the occurrence is not in the current list, for
                // example before observeAll first emits.
                NativeAlertScreen(
                    reminder = activeReminder,
                    scheduledAtMillis = allReminderItems.value
                        .firstOrNull { it.occurrence.id == activeReminder.occurrenceId }
                        ?.occurrence?.triggerAtMillis ?: 0L,
                    onBackHome = {
                        ActiveReminderStore.clear(appContext, activeReminder.occurrenceId)
                        selectedRoute.value = "home"
                    },
                    onStartNow = {
                        coroutineScope.launch(
                            Dispatchers.Main,
                            block = StartAlertNowAction(alertHandler, activeReminder, appContext, context),
                        )
                    },
                    onStopRinging = {
                        ReminderAlertService.stop(appContext, activeReminder.occurrenceId)
                        ActiveReminderStore.markStopped(appContext, activeReminder.occurrenceId)
                    },
                    onSnooze = { minutes ->
                        coroutineScope.launch(Dispatchers.Main) {
                            // These launches use the composition-bound scope, so an action still
                            // running is cancelled if PrironiaApp leaves composition.
                            snoozeAlert(alertHandler, activeReminder, minutes, appContext, context)
                        }
                    },
                    onCancel = {
                        coroutineScope.launch(Dispatchers.Main) { dismissAlert(alertHandler, activeReminder, appContext, context) }
                    },
                    onDone = {
                        coroutineScope.launch(Dispatchers.Main) { acknowledgeAlert(alertHandler, activeReminder, appContext, context) }
                    },
                )
            }
        }
    }
}
