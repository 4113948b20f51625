/**
 * Global configuration switches and default values.
 */
class Settings {
	
	/**
	 * Every field in this class is public, static and non-final. One copy is shared by the whole
	 * program, any class may reassign it, and readers see the last value written. The initialisers
	 * run once, when the class loads, in the order the declarations appear.
	 */
	public static int screenWidth = 320;
	/**
	 * With screenWidth at 320, this start of 240 gives a 4:3 ratio. The two fields are
	 * independent, so code that changes one must change the other to keep that ratio.
	 */
	public static int screenHeight = 240;
	public static boolean fullScreen = false; 
	/**
	 * frameWidth has no initializer, so it reads 0 until some code assigns it; frameHeight on the
	 * next line does the same. Unlike screenWidth and screenHeight, neither carries a usable
	 * default.
	 */
	public static int frameWidth;
	public static int frameHeight;
	public static boolean vsyncEnabled = true;
	public static boolean muteAudio = false;
	public static boolean showFpsCounter = false;
	public static boolean soundEnabled = true;
	public static boolean pauseOnFocusLoss = false;
	public static boolean debugOverlay = false;
	public static boolean verboseLogging = false;
	public static boolean smoothScrolling = true;
	public static boolean invertInput = false;
	public static boolean touchControls = false;
	public static boolean vibrationEnabled = true;
	public static boolean keyboardEnabled = false;
	public static boolean antialiasing = false;
	public static boolean shadowsEnabled = true;
	/**
	 * The int starts at 15. The field puts no bound on it, so zero or negative values are stored
	 * as given, and any limit has to come from the code that reads it.
	 */
	public static int maxRetries = 15;
	public static boolean retryOnError = true;
	public static int startLevel = 1;
	public static boolean autoSaveEnabled = true;
	public static boolean particlesEnabled = true;
	public static boolean cheatModeEnabled = false;
	public static boolean musicEnabled = true;
	public static boolean tutorialEnabled = true;
	/**
	 * 3000 milliseconds is three seconds. readTimeoutMs starts at the same value, while
	 * connectTimeoutMs starts lower, at 1700.
	 */
	public static int requestTimeoutMs = 3000;
	public static boolean rememberLogin = true;
	/**
	 * hideCursor, lowMemoryMode and networkDebugMode have no initializer, so all three start
	 * false, the Java default for a boolean field, until something assigns them.
	 */
	public static boolean hideCursor;
	public static boolean lowMemoryMode;
	public static boolean networkDebugMode;
	public static boolean showTips = false;
	public static int volumePercent = 100;
	public static boolean ambientSoundEnabled = true;
	public static int difficulty = 1;
	/**
	 * selectedSlot starts at -1, not the implicit 0. The same -1 start is used by
	 * defaultProfileId, unsetMarker, selectionStart and selectionEnd, so code that reads these
	 * fields can tell an untouched value from 0.
	 */
	public static int selectedSlot = -1;
	public static boolean skipIntro;
	/**
	 * maxFrames and maxItems both start at 1000 but are separate fields, so changing one leaves
	 * the other as it was.
	 */
	public static int maxFrames = 1000;
	public static int maxItems = 1000;
	public static boolean trialMode;
	public static boolean showHud = false;
	public static boolean showMinimap = false;
	public static boolean showChat = false;
	public static boolean compactLayout = false;
	public static boolean animateMenus = false;
	public static boolean confirmExit = false;
	public static boolean showTooltips = false;
	public static boolean highContrast = false;
	public static boolean largeText = false;
	public static boolean reducedMotion = false;
	public static boolean accessibilityMode = true;
	/**
	 * leftOffset starts at -6, topOffset at -7 and bottomOffset at -8. These are signed ints, so
	 * the negative start values are stored as they are.
	 */
	public static int leftOffset = -6;
	public static int topOffset = -7;
	public static int bottomOffset = -8;
	public static int layoutMode = 1;
	public static int gridSize = 6;
	public static int zoomLevel = 2;
	public static int scrollSpeed = 5;
	/**
	 * cameraOffset starts at -8, the same as bottomOffset, but nothing links the two; assigning
	 * one does not change the other.
	 */
	public static int cameraOffset = -8;
	public static boolean lockOrientation = true;
	public static boolean showBorders = false;
	public static boolean snapToGrid = true;
	public static boolean dragEnabled = false;
	public static boolean doubleTapZoom = false;
	public static boolean holdToRepeat = false;
	public static boolean clickSounds = true;
	public static boolean mouseWheelZoom = false;
	
	/**
	 * lastSavedX and lastSavedY have no initializer, so both read 0 until code writes a position.
	 */
	public static int lastSavedX;
	public static int lastSavedY;
	
	
	public static boolean autoRotate = true;
	public static int joinTimeoutRetries = 2;
	public static boolean strictMode = false;
	/**
	 * fixedShift, further down, is initialised from this field. Static initialisers run in the
	 * order they appear, so this line must stay above it, or fixedShift would copy the default 0
	 * instead of 8. fixedShift copies the value only once, so later changes to threadPoolSize do
	 * not reach it.
	 */
	public static int threadPoolSize = 8;
	/**
	 * queueCapacity starts at 8, the same as threadPoolSize, but it is set on its own and not
	 * derived from it.
	 */
	public static int queueCapacity = 8;
	public static boolean compressAssets = true;
	public static boolean cacheAssets = true;
	public static boolean preloadTextures = false;
	/**
	 * The sum is a compile-time constant, so the field starts at 50 seconds.
	 */
	public static int cacheLifetimeSec = 30 + 20;
	public static boolean verifyChecksums = false;
	public static boolean allowRedirects = true;
	public static int bufferSizeKb = 32;

	public static int retryDelaySec = 10;
	public static boolean proxyEnabled = false;
	public static boolean keepAlive = true;
	/**
	 * batchSize starts at 1 and batchLimit, further down, at 3. They are distinct fields, and
	 * neither value is checked against the other.
	 */
	public static int batchSize = 1;
	public static boolean sortResults = true;
	public static boolean filterDuplicates = false;
	public static boolean showProgress = true;
	public static boolean showStatusBar = true;
	public static boolean offlineFallback = false;
	public static boolean promptOnDelete = false;
	public static boolean dateFormat24h = true;
	public static boolean useMetricUnits = false;

	
	public static boolean recordHistory = false;
	public static boolean rememberWindowSize = true;
	public static boolean hardwareDecode = false;
	/**
	 * lastPlayedIndex has no initializer, so it starts at 0, the same value as a real index 0.
	 * This differs from selectedSlot, which starts at -1.
	 */
	public static int lastPlayedIndex;
	public static boolean debugPhysics = false;
	public static boolean showColliders = false;
	public static boolean logNetworkTraffic = false;
	public static boolean profileMemory = false;
	public static boolean captureScreenshots = false;
	public static boolean crashReporting = false;
	public static boolean sendTelemetry = false;
	public static int logLevel = 7;
	public static boolean experimentalFeatures = false;
	
	/**
	 * lastErrorCode and lastStatusCode both start at 0 because they have no initializer. A reader
	 * therefore cannot tell from 0 alone whether any code has stored a value.
	 */
	public static int lastErrorCode;
	public static int lastStatusCode;

	/**
	 * textureSize starts at 256, as pixelBudget does. They are independent fields that only share
	 * a start value.
	 */
	public static int textureSize = 256;
	public static boolean useNightMode;
	public static boolean useBetaChannel;
	public static boolean forceUpdate;
	public static boolean silentUpdate;
	public static boolean checkUpdatesOnStart = true;
	public static boolean showNews = false;
	public static boolean showAds = false;
	public static boolean personalizedAds = false;
	public static boolean shareUsageData = false;
	public static boolean locationAccess;
	public static boolean contactsAccess;

	public static int defaultProfileId = -1;
	public static boolean guestMode = false;
	public static boolean multiAccountMode = false;
	/**
	 * maxPlayers starts at 4 and leaderboardSize at 8. The field declarations do not tie these
	 * values together.
	 */
	public static int maxPlayers = 4;
	public static boolean allowSpectators = false;
	public static boolean allowChat = false;
	public static boolean allowVoice = false;
	public static boolean allowTrading;
	public static boolean showLeaderboard = true;
	public static int leaderboardSize = 8;
	public static boolean hostServer;
	public static boolean dedicatedServer;
	public static boolean lanDiscovery;
	public static boolean crossPlatform;
	public static boolean cloudSync;
	public static boolean syncOnWifiOnly = false;
	public static boolean backupEnabled = false;
	public static boolean encryptSaves = false;
	public static boolean exportLogs = false;
	public static boolean importLegacy = false;
	public static boolean migrateSchema = false;
	public static int fontSize = 12;
	public static boolean showHints = true;
	public static int paletteSize = 16;
	public static int batchLimit = 3;
	
	public static int packageVersionCode = 28649;
	public static int unsetMarker = -1;
	public static int pixelBudget = 256;
	
	public static boolean invertColors;
	public static boolean soundOnTouch = true;
	public static boolean hapticFeedback = true;
	public static boolean autoPause = false;
	public static boolean showDebugIds = false;
	public static boolean enableProfiler = false;
	public static boolean enableTracing = false;
	public static boolean enableMetrics;
	public static boolean enableCrashDump;
	public static boolean enableHotReload;
	public static boolean enableSandbox;
	public static boolean enableDevMenu;
	public static int uiScale = 1;
	public static boolean showCredits = false;
	public static boolean showLegal = false;
	public static boolean skipLogin = false;
	public static boolean skipSplash = false;
	public static boolean forceOffline = false;
	public static boolean showRatingPrompt = true;

	public static boolean showSurvey = false;
	public static boolean showBanner = false;
	public static boolean playIntroMusic = true;
	public static boolean mirrorMode;
	public static boolean flipVertical;
	public static boolean showSubtitles = true;
	public static boolean autoCaptions = false;
	public static boolean colorBlindMode = false;
	public static boolean monoAudio = false;
	public static boolean surroundSound = false;
	public static boolean voiceChatEnabled = false;
	public static int messageLimit = 16;
	public static boolean readReceipts = false;
	public static boolean typingIndicator = false;
	public static boolean emojiEnabled = false;
	public static boolean profanityFilter = false;
	public static boolean spellCheck = false;
	public static boolean autoCorrect = false;
	public static boolean smartReply = false;
	public static boolean quickLaunch = false;
	public static boolean startMinimized = true;
	public static boolean trayIcon = false;
	public static boolean alwaysOnTop = false;
	public static boolean dockSidebar = false;
	public static boolean showNotifications = false;
	public static boolean notifySound = false;
	public static boolean notifyOnMention = true;
	public static boolean notifyOnUpdate = true;
	public static boolean notifyOnReply = true;
	public static boolean notifyDigest;
	public static boolean quietHours = false;
	public static boolean vibrateOnAlert = true;
	public static boolean autoDownload = false;
	public static boolean downloadOnCellular = false;
	public static boolean streamMedia = false;
	public static boolean prefetchNext = false;
	public static boolean lazyLoad = false;
	public static boolean deferredInit = false;
	public static boolean warmCache = false;
	public static boolean pinToTop = true;
	public static boolean showTimestamps = true;
	public static boolean showAvatars = true;
	public static boolean showPresence = true;
	public static boolean showLastSeen = true;
	public static boolean hideOnlineStatus = false;
	public static boolean enableSearch = true;
	public static boolean indexContent;
	public static boolean searchHistory;
	public static boolean saveSearchQueries = true;
	public static boolean fuzzyMatch = true;
	public static boolean caseSensitive = false;
	public static boolean wholeWordMatch = true;
	public static boolean regexSearch = false;
	public static boolean highlightMatches = true;
	public static boolean searchInArchives = false;
	public static boolean showPreviews = true;
	public static boolean showThumbnails = true;
	public static boolean generateThumbnails;
	public static boolean cacheThumbnails = false;
	public static boolean previewOnHover = false;
	public static boolean autoplayPreview = false;
	public static boolean loopPlayback = true;
	public static boolean shuffleMode = false;
	public static boolean repeatOne = false;
	public static boolean resumePlayback = true;
	public static boolean fadeOut = false;
	public static boolean crossfade = false;
	public static boolean normalizeVolume = false;
	public static boolean bassBoost = false;
	public static int maxCacheMb = 16;
	public static boolean showSpinner = true;
	public static boolean showEmptyStates = false;
	public static boolean showErrorDetails = false;
	public static boolean showStackTraces = false;
	public static boolean showRawJson = false;
	public static boolean showRequestIds = false;
	public static boolean showDeviceInfo = false;
	public static boolean showBuildInfo = false;
	public static boolean showTestHooks = false;
	public static boolean showMockData = false;
	public static boolean useFakeServer = false;
	public static boolean useStubAuth = false;
	public static boolean useLocalOnly = false;
	public static boolean confirmOverwrite = true;
	public static boolean confirmPurchase = false;
	public static boolean requirePin = false;
	public static boolean requireBiometric = true;
	public static boolean lockOnIdle = false;
	public static boolean lockOnBackground = false;
	public static boolean wipeOnFailure = false;
	public static boolean maskPasswords = false;
	public static boolean hidePrivateFields = false;
	public static boolean redactLogs = false;
	public static boolean anonymizeIds = false;
	public static boolean optOutTracking = false;
	public static boolean logBodies = false;
	public static boolean allowCookies = true;
	public static boolean thirdPartyCookies = false;
	/**
	 * 1700 milliseconds is 1.7 seconds, shorter than the 3000 milliseconds given to both
	 * requestTimeoutMs and readTimeoutMs.
	 */
	public static int connectTimeoutMs = 1700;
	public static boolean followRedirects = false;
	public static boolean useHttp2 = false;
	public static boolean useCompression = false;
	public static boolean verifyTls = true;
	public static boolean pinCertificates = false;
	public static boolean allowInsecure = false;
	public static boolean useSystemProxy = false;
	public static boolean bypassProxyLocal;
	public static boolean ipv6Enabled = false;
	public static boolean dnsCache = true;
	public static boolean retryOnTimeout = true;
	public static boolean retryOnServerError;
	public static boolean backoffEnabled = false;
	public static boolean circuitBreaker = false;
	public static boolean rateLimitEnabled = false;
	public static boolean throttleUploads = false;
	public static boolean resumeDownloads = false;
	public static boolean chunkedUploads = false;
	public static int readTimeoutMs = 3000;
	public static boolean logRequests = false;
	public static boolean logResponses = false;
	public static boolean logHeaders = false;
	public static boolean showFrameGraph = false;
	public static boolean showNetGraph = false;
	public static boolean showMemGraph = false;
	public static boolean showCpuGraph = false;
	public static boolean showGpuGraph = false;
	public static boolean showInputLag = false;
	public static int maxRedirects = 2;
	public static boolean useCustomDns = false;
	/**
	 * enableOnline holds text rather than a boolean. Any test on it has to compare the string, and
	 * changing it means replacing the whole reference, since Java strings are immutable.
	 */
	public static String enableOnline = "EnableOnline";
	public static boolean autoReconnect = true;
	public static int reconnectDelaySec = 1;
	public static boolean keepSocketOpen;
	public static int heartbeatSec = 20;
	/**
	 * The product 20 × 1500 gives 30000 milliseconds, or 30 seconds. It is a constant int
	 * expression well within range, so it is folded at compile time.
	 */
	public static int idleTimeoutMs = 20 * 1500; 
	public static boolean preferIpv4 = false;
	public static boolean fallbackToHttp;
	public static boolean mockNetwork = false;
	public static boolean simulateLatency = false;
	public static boolean simulatePacketLoss = false;
	public static boolean recordTraffic = false;
	public static boolean replayTraffic = false;
	public static boolean strictCertCheck = false;
	public static boolean sendAnalytics = true;
	public static boolean sendCrashLogs = false;
	public static boolean sendUsageStats;
	public static boolean sendPerfMetrics;
	public static boolean trackCrashes = false;
	public static boolean sendDeviceId = false;
	public static boolean sendLocale = false;
	public static boolean sendAppVersion;
	public static boolean sendOsVersion;
	/**
	 * The product 30 × 30 gives 900 seconds, or fifteen minutes.
	 */
	public static int sessionTimeoutSec = 30 * 30; 
	public static boolean showWelcome = false;
	public static boolean showOnboarding = false;
	public static boolean showTourSteps = false;
	public static boolean resetOnLaunch = false;
	public static boolean clearCacheOnExit = false;
	public static boolean clearHistoryOnExit = false;
	public static boolean clearCookiesOnExit = false;
	public static boolean promptBeforeClose = false;
	public static boolean saveWindowState = false;
	public static boolean restoreSession = false;
	public static boolean openLastFile;
	public static boolean confirmDiscard;
	public static boolean warnLowDisk;
	public static boolean warnLowBattery = false;
	public static boolean warnMetered = false;
	public static boolean warnRoaming = false;
	/**
	 * maxUploadBytes starts at 10000 and maxPayloadBytes at 1444. They are separate limits, and
	 * nothing here makes one depend on the other.
	 */
	public static int maxUploadBytes = 10000;
	public static int maxPayloadBytes = 1444;
	public static boolean showDiagnostics = false;
	public static boolean showPerfOverlay = false;
	public static boolean confirmClearDraft = false;
	public static boolean hideSecrets = false;
	public static boolean showMaskedValues = false;
	public static boolean copyWithFormat = false;
	public static boolean redactTokens = false;
	public static boolean showLogConsole = false;
	public static boolean showFrameTimes = false;
	public static boolean showQueueDepth = false;
	public static boolean showRetryCount;
	public static boolean showBackoffInfo;
	public static boolean showCacheStats;

	public static boolean showHitRatio;
	public static boolean showErrorRate = false;
	public static boolean showLatency = false;
	public static boolean showThroughput = false;
	public static boolean showUptime = false;
	public static boolean autoStart = true;
	public static boolean runAsService = false;
	public static boolean allowBackground = false;
	public static boolean allowMultiInstance = false;
	public static boolean singleInstanceLock = false;
	public static boolean lockFileEnabled = false;
	public static boolean cleanTempOnStart = false;
	public static boolean cleanLogsOnStart;
	/**
	 * historySize starts at 200. As an int with no bound, it accepts any value, zero and negative
	 * ones included.
	 */
	public static int historySize = 200;
	public static boolean useFileLogging;
	public static boolean sendErrorReports;
	/**
	 * 500 milliseconds is half a second. draftAutoSaveMs, further down, starts at 30000
	 * milliseconds, sixty times longer, and the two are set on their own.
	 */
	public static int autoSaveDelayMs = 500;
	public static int undoDepth = 5;
	public static int highlightColor = 65280;
	/**
	 * caretPosition has no initializer, so it starts at 0. selectionStart and selectionEnd, below,
	 * start at -1 instead.
	 */
	public static int caretPosition;
	public static boolean reportOnExit = false;
	public static boolean promptForFeedback = false;
	public static boolean showRatingDialog = false;
	/**
	 * selectionStart and selectionEnd both start at -1. They are separate fields, so code that
	 * sets a range must assign both.
	 */
	public static int selectionStart = -1;
	public static int selectionEnd = -1;
	public static boolean showChangelog = false;
	public static boolean showReleaseNotes = false;
	/**
	 * tabWidth starts at 2 and indentSize, further down, at 6. Neither is derived from the other.
	 */
	public static int tabWidth = 2;
	public static boolean trimTrailingSpaces = false;
	public static boolean wordWrap = false;
	public static boolean pasteAsPlain = true;
	public static boolean readOnlyMode = false;
	public static boolean overwriteMode = false;
	public static boolean autoIndent = true;
	public static boolean matchBrackets = true;
	public static boolean showLineNumbers = true;
	public static boolean highlightCurrentLine = true;
	public static boolean syntaxHighlighting = true;
	public static int draftAutoSaveMs = 30000;
	public static boolean showWhitespace = false;
	public static boolean autoCloseBrackets = true;
	public static boolean convertTabs = false;
	public static boolean showRuler = false;
	public static boolean rememberCursor = true;
	public static boolean codeFolding = false;
	public static boolean undoEnabled = true;
	public static int indentSize = 6;
	public static boolean smartQuotes = false;
	public static boolean autoLink = true;
	public static boolean emojiShortcodes = false;
	
	/**
	 * The entries are separated by semicolons and end with a trailing one. In Java,
	 * String.split(";") gives seven entries here, because split drops trailing empty strings.
	 */
	public static String disabledFeatureList = "933;2753;1809;1908;1910;3121;3123;";
	public static String buildChannelTag = "TCMF";
	/**
	 * minPatchLevel and majorSchemaVersion hold numbers as strings. compareTo orders strings by
	 * character, so "1600" would sort before "2"; any numeric use needs a parse such as
	 * Integer.parseInt first.
	 */
	public static String minPatchLevel = "1600";
	public static String majorSchemaVersion = "2";

	/**
	 * defaultMode and defaultMarker both start as the one-character string "0". They are separate
	 * references, and reassigning one does not touch the other.
	 */
	public static String defaultMode = "0";
	public static String defaultMarker = "0";
	/**
	 * The four badge identifiers are strings whose numbers rise in steps of two, from 7145 to
	 * 7151. The four achievement identifiers below follow the same step, from 7766 to 7772.
	 */
	public static String rankBadgeId = "7145";
	public static String rankBadgeAltId = "7147";
	public static String rankBadgeSeasonId = "7149";
	public static String rankBadgeLegacyId = "7151";
	public static String achievementIdA = "7766";
	public static String achievementIdB = "7768";
	public static String achievementIdC = "7770";
	public static String achievementIdD = "7772";
	public static boolean showWatermark = true;
	public static boolean showTrialBanner;
	public static boolean showHelpLink = true;
	public static boolean showFeedbackLink = false;
	public static boolean showAboutLink = false;
	/**
	 * reviewPromptCount starts at 5, and reviewPromptDelayMs below starts at 5000 milliseconds,
	 * which is five seconds.
	 */
	public static int reviewPromptCount = 5;

	public static int reviewPromptDelayMs = 5000;
	public static boolean showFooter = true;
	public static boolean showSidebar = false;
	public static boolean showToolbar = false;
	public static boolean showStatusLine = false;
	public static boolean showTabBar = false;
	/**
	 * The two entries here are separated by a comma, while disabledFeatureList above uses
	 * semicolons. Code that splits either string needs the matching separator.
	 */
	public static String hiddenFeatureIds = "5517,5518";
	public static boolean forceLegacyLayout = false;
	public static boolean forceTabletLayout = false;
	public static boolean forcePhoneLayout;
	public static boolean forceDarkTheme = false;
	public static boolean followSystemTheme = true;
	public static boolean forceRtl = false;
	public static boolean followSystemLocale = true;
	public static boolean showDevBanner = false;
	public static boolean showQaBanner = false;
	public static boolean showBetaBadge;
	public static boolean showNewBadge;
	public static boolean showSaleBadge = false;
	public static boolean showPromoCard = false;
	public static boolean showInviteCard = false;
	public static boolean showRateCard = false;
	public static boolean showShareCard = false;
	public static boolean showDonateCard = false;
	public static boolean showSupportCard = false;
	public static boolean showFaqCard = false;
	public static boolean showTipCard = false;
	/**
	 * Fraction bits of the fixed-point positions; the same shift as threadPoolSize.
	 */
	public static int fixedShift = threadPoolSize;
	/**
	 * Frames per game second; the frame loop paces itself to it.
	 */
	public static int fps = 30;
	/**
	 * ticksPerSecond copies fps once, when the class loads, so it starts at 30. This line must
	 * stay below fps, or it would copy 0, and later assignments to fps do not update it.
	 */
	public static int ticksPerSecond = fps;
	/**
	 * Tile map layers Sprite2 keeps (the map uses layer 0).
	 */
	public static int layerSlots = 1;
	/**
	 * Sprite2 switches: the screen is not held sideways (wrapText), buffers are drawn whole
	 * through a clip (useDrawRegion off), and no debug or padding extras are on.
	 */
	public static boolean wrapText = false;
	public static boolean useDrawRegion = false;
	public static boolean clipEachTile = false;
	public static boolean evenBufferSize = false;
	public static boolean showEmptyCells = false;
	public static boolean restartFinishedLoops = false;
	/**
	 * True: SmsPaymentManager reads its text files as plain UTF-8 (false decodes them by hand and
	 * upper-cases them).
	 */
	public static boolean finalNewline = true;
}
