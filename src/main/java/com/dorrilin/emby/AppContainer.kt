/*
 * Builds and holds the app-wide services: the preference and screen stores, Emby HTTP clients and
 * Coil image loaders, the danmaku repository, and a LAN portal that lets a phone send commands and
 * browse catalogs. A background collector copies each saved settings value into an in-memory
 * snapshot and then re-syncs the portal. Two polling loops restart the portal when its LAN IP,
 * token or port drifts, and trigger a scoped cache prune when the last prune is a day old. The
 * client getters are @Synchronized and rebuild only when a string key changes; they record each
 * active cache directory name so the pruner leaves it alone. Portal callbacks call back into the
 * fetch and save methods, which read the snapshot, resolve a server session and block on Emby
 * calls, turning failures into ok=false responses.
 */
package com.dorrilin.emby

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dorrilin.emby.danmaku.DanmakuOkHttp
import com.dorrilin.emby.danmaku.DanmakuRepository
import com.dorrilin.emby.danmaku.DanmakuUrlNormalizer
import com.dorrilin.emby.data.AppPreferences
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.DeviceProfile
import com.dorrilin.emby.data.LanRemoteControlPortal
import com.dorrilin.emby.data.LanServerInputPortal
import com.dorrilin.emby.data.RemoteCatalogItem
import com.dorrilin.emby.data.RemoteCatalogItemsResponse
import com.dorrilin.emby.data.RemoteCatalogServer
import com.dorrilin.emby.data.RemoteCatalogServersResponse
import com.dorrilin.emby.data.RemoteCatalogSourcesResponse
import com.dorrilin.emby.data.RemoteCatalogViewsResponse
import com.dorrilin.emby.data.RemoteControlHub
import com.dorrilin.emby.data.RemoteDanmakuSettingsRequest
import com.dorrilin.emby.data.RemoteDanmakuSettingsResponse
import com.dorrilin.emby.data.RemotePortalState
import com.dorrilin.emby.data.RemotePosterPayload
import com.dorrilin.emby.data.RemoteSourceOption
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.data.effectiveSocks5ProxyOrNull
import com.dorrilin.emby.data.globalSocks5ProxyOrNull
import com.dorrilin.emby.data.socks5ProxyFingerprint
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.EmbyImages
import com.dorrilin.emby.emby.EmbyOkHttp
import com.dorrilin.emby.emby.EmbyUrl
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class AppContainer(private val appContext: Context) {

    /**
     * Decoding is lenient and skips unknown keys; with explicitNulls off, null properties are left
     * out when encoding and absent nullable fields decode as null. The same instance goes to the
     * stores, the portal, the danmaku repository and every EmbyApi built here.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    val prefs = AppPreferences(appContext, json)
    val homeCache = com.dorrilin.emby.data.HomeCacheStore(appContext, json)
    val screenCache = com.dorrilin.emby.data.ScreenCacheStore(appContext, json)

    /**
     * The portal forwards its commands to this hub and reads playback state from it.
     */
    val remoteControlHub = RemoteControlHub()
    /**
     * SupervisorJob keeps one failed background loop or prefs write from cancelling the others;
     * everything launched here runs on the IO dispatcher for as long as the container lives.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until the first settings value with a non-blank deviceId arrives; while it is
     * null, portal callbacks report settings_unavailable and the timed prune does nothing.
     */
    private val settingsSnapshot = MutableStateFlow<AppSettings?>(null)
    private val _remotePortalState = MutableStateFlow(RemotePortalState())
    val remotePortalState: StateFlow<RemotePortalState> = _remotePortalState

    @Volatile private var remoteControlPortal: LanRemoteControlPortal? = null
    @Volatile private var remotePortalTokenInUse: String? = null
    @Volatile private var remotePortalPortInUse: Int = 0
    @Volatile private var remotePortalLocalIpInUse: String? = null

    init {
        appScope.launch {
            // Prefs must be initialized before settingsFlow is collected; each saved change then
            // refreshes the snapshot before the portal is synced from it.
            prefs.ensureInitialized()
            prefs.settingsFlow.collectLatest { settings ->
                updateSettingsSnapshot(settings)
                syncRemoteControlPortal(settings)
            }
        }
        appScope.launch {
            while (isActive) {
                // Six hours is 21,600,000 ms, and the first check comes only after that delay;
                // maybePruneScopedCaches still skips the work unless its marker is missing or
                // older than 24 hours.
                delay(6 * 60 * 60 * 1000L)
                latestSettingsOrNull()?.let { settings ->
                    maybePruneScopedCaches(settings)
                }
            }
        }
        // Restarts the portal when the LAN IP, token or pinned port drifts from what is running.
        appScope.launch {
            while (isActive) {
                // Polls every 3 seconds. A disabled portal or a blank token skips the check, so
                // shutdown is left to syncRemoteControlPortal.
                delay(3_000L)
                val cfg = latestSettingsOrNull()
                if (cfg != null && cfg.remoteControlEnabled && cfg.remoteControlToken.trim().isNotBlank()) {
                    // Out-of-range ports are clamped: 70000 becomes 65535 and -1 becomes 0. A
                    // value of 0 means no pinned port, so any running port counts as matching.
                    val port = cfg.remoteControlPort.coerceIn(0, 65535)
                    val currentLanIp = LanServerInputPortal.detectLanIpv4()
                    val portalExists = remoteControlPortal != null
                    // A sync is needed in four cases: no portal runs yet and a LAN IP exists; the
                    // detected IP differs from the one in use, which includes becoming null and
                    // makes the internal start stop the portal; the trimmed token changed; or a
                    // non-zero pinned port differs from the running port.
                    val needSync =
                        (!portalExists && !currentLanIp.isNullOrBlank()) ||
                        (portalExists && currentLanIp != remotePortalLocalIpInUse) ||
                        (portalExists && remotePortalTokenInUse != cfg.remoteControlToken.trim()) ||
                        (portalExists && port != 0 && remotePortalPortInUse != port)
                    if (needSync) {
                        syncRemoteControlPortal(cfg)
                    }
                }
            }
        }
    }

    fun updateSettingsSnapshot(settings: AppSettings) {
        // Settings with a blank deviceId are dropped entirely, so they neither replace the
        // snapshot nor change the diagnostic logging flag.
        if (settings.deviceId.isBlank()) return
        AppLog.setDiagnosticLoggingEnabled(settings.diagnosticLoggingEnabled)
        if (settingsSnapshot.value != settings) {
            settingsSnapshot.value = settings
        }
    }

    /**
     * An explicit value is pushed into the snapshot and returned, even when its blank deviceId
     * keeps it out of the snapshot. Without one, the last accepted snapshot is returned, which may
     * be null.
     */
    private fun latestSettingsOrNull(explicit: AppSettings? = null): AppSettings? {
        if (explicit != null) {
            updateSettingsSnapshot(explicit)
            return explicit
        }
        return settingsSnapshot.value
    }

    /**
     * Each cached service keeps its instance, the key it was built for and the leaf name of its
     * scoped cache directory; those names feed the pruner's protected set.
     */
    @Volatile private var embyOkHttp: OkHttpClient? = null
    @Volatile private var embyOkHttpKey: String? = null
    @Volatile private var embyOkHttpCacheScopeDirName: String? = null
    // One HTTP cache per scoped directory, shared by every client built for that directory.
    private val embyHttpCaches = HashMap<String, Cache>()
    @Volatile private var embyImageLoader: ImageLoader? = null
    @Volatile private var embyImageLoaderKey: String? = null
    @Volatile private var embyImageLoaderCacheScopeDirName: String? = null
    @Volatile private var danmakuOkHttp: OkHttpClient? = null
    @Volatile private var danmakuOkHttpKey: String? = null
    @Volatile private var danmakuOkHttpCacheScopeDirName: String? = null
    @Volatile private var danmakuRepository: DanmakuRepository? = null
    @Volatile private var danmakuRepositoryKey: String? = null
    @Volatile private var danmakuRepositoryCacheScopeDirName: String? = null
    /**
     * Stops the six-hour timer and any direct caller from running two prunes at once.
     */
    private val scopedCachePruneInProgress = AtomicBoolean(false)

    @Synchronized
    fun clearEmbyImageMemoryCache() {
        // Clears only the in-memory bitmaps of the current Emby loader and leaves its disk cache
        // alone; nothing happens if no loader has been built yet.
        embyImageLoader?.memoryCache?.clear()
    }

    @Synchronized
    fun syncRemoteControlPortal(settings: AppSettings) {
        // This is called from the settings collector, the watcher and outside callers; the lock
        // serializes starts and stops so that two callers cannot build two portals.
        updateSettingsSnapshot(settings)
        if (!settings.remoteControlEnabled) {
            stopRemoteControlPortal()
            return
        }
        // A blank token publishes a not-running state with error missing_token and returns;
        // startRemoteControlPortal is the path that generates a token.
        if (settings.remoteControlToken.isBlank()) {
            _remotePortalState.value = RemotePortalState(
                running = false,
                localIp = null,
                landingUrl = null,
                status = "等待生成控制台密钥",
                error = "missing_token"
            )
            return
        }
        startRemoteControlPortalInternal(settings)
    }

    @Synchronized
    fun startRemoteControlPortal() {
        // Reads the snapshot rather than a caller-supplied value, so it fails with
        // settings_unavailable until prefs has delivered settings that carry a device id.
        val base = latestSettingsOrNull()
        if (base == null) {
            _remotePortalState.value = RemotePortalState(
                running = false,
                localIp = null,
                landingUrl = null,
                status = "设置加载中",
                error = "settings_unavailable"
            )
            return
        }
        // A missing token is replaced by a random UUID with its dashes removed, which gives 32 hex
        // characters.
        val ensuredToken = base.remoteControlToken.trim().ifBlank {
            java.util.UUID.randomUUID().toString().replace("-", "")
        }
        val next = base.copy(
            remoteControlEnabled = true,
            remoteControlToken = ensuredToken
        )
        // The snapshot is updated at once so the watcher and the internal start see the new token
        // right away. The prefs write runs later on appScope and comes back through the collector
        // into syncRemoteControlPortal, which normally finds the portal already matching.
        if (next != base) {
            updateSettingsSnapshot(next)
            appScope.launch {
                prefs.update {
                    it.copy(
                        remoteControlEnabled = true,
                        remoteControlToken = ensuredToken
                    )
                }
            }
        }
        startRemoteControlPortalInternal(next)
    }

    /**
     * Callers hold the container lock; this method does the actual start and is not synchronized
     * itself.
     */
    private fun startRemoteControlPortalInternal(settings: AppSettings) {
        // The token is trimmed here, and the watcher compares against this trimmed value.
        val token = settings.remoteControlToken.trim()
        val pinnedPort = settings.remoteControlPort.coerceIn(0, 65535)
        val lanIp = LanServerInputPortal.detectLanIpv4()
        val current = remoteControlPortal
        // With no LAN IPv4 there is no address to serve on, so any running portal is stopped. The
        // no_lan_ip state then overwrites the stopped state that stopRemoteControlPortal
        // published.
        if (lanIp.isNullOrBlank()) {
            if (current != null) {
                stopRemoteControlPortal()
            }
            _remotePortalState.value = RemotePortalState(
                running = false,
                localIp = null,
                landingUrl = null,
                status = "未检测到局域网 IP",
                error = "no_lan_ip"
            )
            return
        }
        // If the token and IP match and, when a port is pinned, the port matches too, the running
        // portal already fits and nothing is rebuilt; this keeps the repeated syncs from the
        // collector and watcher cheap.
        if (
            current != null &&
            remotePortalTokenInUse == token &&
            remotePortalLocalIpInUse == lanIp &&
            (pinnedPort == 0 || remotePortalPortInUse == pinnedPort)
        ) {
            return
        }
        // The old portal is closed before the new one is built, so at most one portal instance is
        // held at a time.
        if (current != null) {
            stopRemoteControlPortal()
        }
        // Catalog, poster and danmaku callbacks lead back into this container's fetch and save
        // methods. Commands go to remoteControlHub tagged with source lan-web, and the state
        // callback reads the hub's current value on each call. The two emit callbacks keep
        // running=true and clear the error: one replaces the status text, and the other stamps
        // lastClientAtMs.
        val portal = LanRemoteControlPortal(
            json = json,
            localIp = lanIp,
            token = token,
            port = pinnedPort,
            getState = { remoteControlHub.state.value },
            onCommand = { type, arg, arg2, arg3 ->
                remoteControlHub.tryEmit(
                    type = type,
                    source = "lan-web",
                    arg = arg,
                    arg2 = arg2,
                    arg3 = arg3
                )
            },
            getCatalogServers = { fetchRemoteCatalogServers() },
            getCatalogViews = { serverId -> fetchRemoteCatalogViews(serverId) },
            getCatalogItems = { serverId, parentId -> fetchRemoteCatalogItems(serverId, parentId) },
            searchCatalogItems = { serverId, query -> fetchRemoteCatalogSearch(serverId, query) },
            getCatalogEpisodes = { serverId, seasonId -> fetchRemoteCatalogEpisodes(serverId, seasonId) },
            getCatalogSources = { serverId, itemId -> fetchRemoteCatalogSources(serverId, itemId) },
            getDanmakuSettings = { fetchRemoteDanmakuSettings() },
            saveDanmakuSettings = { request -> saveRemoteDanmakuSettings(request) },
            getPoster = { serverId, itemId, tag -> fetchRemotePoster(serverId, itemId, tag) },
            emitDiagnosticError = { message ->
                _remotePortalState.update { old ->
                    old.copy(
                        running = true,
                        status = message,
                        error = null
                    )
                }
            },
            emitStateRefreshError = {
                _remotePortalState.update { old ->
                    old.copy(
                        running = true,
                        lastClientAtMs = System.currentTimeMillis(),
                        error = null
                    )
                }
            }
        )
        // Bookkeeping is written only after the constructor returns, so a throwing constructor
        // leaves the fields as cleared.
        remoteControlPortal = portal
        remotePortalTokenInUse = token
        // Stores portal.port rather than the pinned value, so with a pinned port of 0 the watcher
        // never restarts the portal over its port.
        remotePortalPortInUse = portal.port
        remotePortalLocalIpInUse = lanIp
        _remotePortalState.value = RemotePortalState(
            running = true,
            localIp = lanIp,
            landingUrl = portal.landingUrl,
            status = "等待手机连接",
            error = null
        )
    }

    @Synchronized
    fun stopRemoteControlPortal() {
        // The fields are cleared before close so that a concurrent watcher read sees no portal.
        // runCatching swallows close failures, so the stopped state is always published.
        val old = remoteControlPortal
        remoteControlPortal = null
        remotePortalTokenInUse = null
        remotePortalPortInUse = 0
        remotePortalLocalIpInUse = null
        runCatching { old?.close() }
        _remotePortalState.value = RemotePortalState(
            running = false,
            localIp = null,
            landingUrl = null,
            status = "已关闭",
            error = null
        )
    }

    @Synchronized
    fun getEmbyOkHttp(
        settings: AppSettings,
        server: StoredServer,
        session: StoredSession?,
        maxCacheMb: Int
    ): OkHttpClient {
        // Passing settings in also refreshes the snapshot, so the values a screen uses become the
        // ones portal callbacks read.
        val latestSettings = latestSettingsOrNull(settings) ?: settings
        // The cache size is clamped to 64 through 1024 MB before it enters any key, so requests
        // for 10 and 64 produce the same client.
        val safeCacheMb = maxCacheMb.coerceIn(64, 1024)
        val proxyConfig = latestSettings.effectiveSocks5ProxyOrNull(server)
        // The client key includes the access token, so a new login rebuilds the client. The disk
        // scope key below uses only the user id, so a re-login keeps the same cache directory.
        val key = buildEmbyClientKey(
            server = server,
            deviceId = latestSettings.deviceId,
            session = session,
            maxCacheMb = safeCacheMb,
            socksProxyFingerprint = latestSettings.socks5ProxyFingerprint()
        )
        val scopeKey = buildEmbyDiskCacheScopeKey(
            server = server,
            deviceId = latestSettings.deviceId,
            userId = session?.userId,
            maxCacheMb = safeCacheMb,
            socksProxyFingerprint = latestSettings.socks5ProxyFingerprint()
        )
        val cacheDir = buildScopedCacheDir(
            root = File(appContext.cacheDir, "tvx_okhttp_cache"),
            cacheScopeKey = scopeKey
        )
        // The directory is touched on cache hits as well as misses.
        touchScopedCacheDir(cacheDir)
        val cached = embyOkHttp
        // On a hit the directory name is still recorded, which keeps it among the names the pruner
        // protects.
        if (embyOkHttpKey == key && cached != null) {
            embyOkHttpCacheScopeDirName = cacheDir.name
            return cached
        }
        // For example, 256 MB is 268,435,456 bytes, and 20% of that gives about 51 MB of HTTP
        // cache. 64 MB gives about 12.8 MB, which is raised to the 32 MB floor.
        val maxBytes = safeCacheMb * 1024L * 1024L
        val imageBudget = (maxBytes * 0.20f).toLong().coerceAtLeast(32L * 1024L * 1024L)
        val created = EmbyOkHttp.create(
            server = server,
            deviceId = latestSettings.deviceId,
            session = session,
            cacheDir = cacheDir,
            cacheBytes = imageBudget,
            socks5Proxy = proxyConfig
        ).let { client ->
            // Screens keep using the clients they obtained, so an earlier client for this
            // directory still holds its cache; the new client shares it instead of opening a
            // second cache there.
            client.newBuilder().cache(embyHttpCaches.getOrPut(cacheDir.path) { client.cache!! }).build()
        }
        // Only the newest client is remembered; earlier clients are not closed here.
        embyOkHttpKey = key
        embyOkHttp = created
        embyOkHttpCacheScopeDirName = cacheDir.name
        return created
    }

    @Synchronized
    fun getEmbyImageLoader(
        settings: AppSettings,
        server: StoredServer,
        session: StoredSession?,
        maxCacheMb: Int
    ): ImageLoader {
        val latestSettings = latestSettingsOrNull(settings) ?: settings
        // Uses the same clamping and key as getEmbyOkHttp, so a loader is rebuilt exactly when its
        // client key changes.
        val safeCacheMb = maxCacheMb.coerceIn(64, 1024)
        val key = buildEmbyClientKey(
            server = server,
            deviceId = latestSettings.deviceId,
            session = session,
            maxCacheMb = safeCacheMb,
            socksProxyFingerprint = latestSettings.socks5ProxyFingerprint()
        )
        val scopeKey = buildEmbyDiskCacheScopeKey(
            server = server,
            deviceId = latestSettings.deviceId,
            userId = session?.userId,
            maxCacheMb = safeCacheMb,
            socksProxyFingerprint = latestSettings.socks5ProxyFingerprint()
        )
        // Coil's disk cache lives under its own root, with the same scope key as the HTTP cache.
        val cacheDir = buildScopedCacheDir(
            root = File(appContext.cacheDir, "tvx_coil_cache"),
            cacheScopeKey = scopeKey
        )
        touchScopedCacheDir(cacheDir)

        val cached = embyImageLoader
        if (embyImageLoaderKey == key && cached != null) {
            embyImageLoaderCacheScopeDirName = cacheDir.name
            return cached
        }

        // The lock is reentrant and already held here. This call reuses or rebuilds the HTTP
        // client for the same key, so the new loader wraps the current client.
        val client = getEmbyOkHttp(latestSettings, server, session, safeCacheMb)
        val maxBytes = safeCacheMb * 1024L * 1024L
        val imageBudget = (maxBytes * 0.20f).toLong().coerceAtLeast(32L * 1024L * 1024L)
        // Coil's disk cache gets the rest of the budget: 256 MB leaves about 205 MB, and 64 MB
        // leaves 64 − 32 = 32 MB, which equals the floor.
        val diskBudget = (maxBytes - imageBudget).coerceAtLeast(32L * 1024L * 1024L)
        val isLowEnd = DeviceProfile.isLowEndUiDevice()
        val isHighEnd = DeviceProfile.isHighEndUiDevice()
        // This is the fraction passed to Coil's memory cache sizing. Low-end is tested first, so a
        // device that reports both low-end and high-end gets 0.06.
        val memPercent = when {
            isLowEnd -> 0.06
            isHighEnd -> 0.12
            else -> 0.085
        }
        // Low-end devices trade colour depth and hardware bitmaps for memory: RGB_565 is allowed
        // and hardware bitmaps are off.
        val allowRgb565 = isLowEnd
        val allowHw = !isLowEnd
        val heapMb = DeviceProfile.maxHeapMb()
        AppLog.i(
            "ImageLoader",
            "profile lowEnd=$isLowEnd highEnd=$isHighEnd heapMb=$heapMb allowHardware=$allowHw rgb565=$allowRgb565 memCache=${String.format(Locale.US, "%.2f", memPercent)}"
        )

        val loader = ImageLoader.Builder(appContext)
            .okHttpClient(client)
            .allowHardware(allowHw)
            .allowRgb565(allowRgb565)
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir)
                    .maxSizeBytes(diskBudget)
                    .build()
            }
            .memoryCache {
                MemoryCache.Builder(appContext)
                    .maxSizePercent(memPercent)
                    .build()
            }
            .build()

        // The previous loader is shut down only after its replacement is built, so a failed build
        // leaves the old loader in place and usable.
        cached?.shutdown()
        embyImageLoaderKey = key
        embyImageLoader = loader
        embyImageLoaderCacheScopeDirName = cacheDir.name
        return loader
    }

    @Synchronized
    internal fun getDanmakuRepository(settings: AppSettings, maxCacheMb: Int): DanmakuRepository {
        // Danmaku traffic uses the global proxy rather than a per-server one. Its key has no
        // server or session in it, so switching servers keeps the same repository.
        val latestSettings = latestSettingsOrNull(settings) ?: settings
        val safeCacheMb = maxCacheMb.coerceIn(64, 1024)
        val proxyConfig = latestSettings.globalSocks5ProxyOrNull()
        val key = buildDanmakuCacheScopeKey(
            deviceId = latestSettings.deviceId,
            maxCacheMb = safeCacheMb,
            socksProxyFingerprint = latestSettings.socks5ProxyFingerprint()
        )
        val cacheDir = buildScopedCacheDir(
            root = File(appContext.cacheDir, "tvx_danmaku_okhttp_cache"),
            cacheScopeKey = key
        )
        // A second scoped directory, handed to the repository, sits beside the HTTP cache
        // directory; both are built from the same key.
        val low = buildScopedCacheDir(
            root = File(appContext.cacheDir, "tvx_danmaku_cache"),
            cacheScopeKey = key
        )
        touchScopedCacheDir(cacheDir)
        touchScopedCacheDir(low)

        val cachedRepo = danmakuRepository
        if (danmakuRepositoryKey == key && cachedRepo != null) {
            danmakuOkHttpCacheScopeDirName = cacheDir.name
            danmakuRepositoryCacheScopeDirName = low.name
            return cachedRepo
        }

        val maxBytes = safeCacheMb * 1024L * 1024L
        // For example, 256 MB gives about 20.5 MB at 8%, while 64 MB gives about 5.1 MB, which is
        // raised to the 16 MB floor.
        val cacheBytes = (maxBytes * 0.08f).toLong().coerceAtLeast(16L * 1024L * 1024L)
        // The HTTP client is reused while its key still matches, even when the repository itself
        // has to be rebuilt; every miss creates a new repository.
        val client = if (danmakuOkHttpKey == key && danmakuOkHttp != null) {
            danmakuOkHttp!!
        } else {
            DanmakuOkHttp.create(
                cacheDir = cacheDir,
                cacheBytes = cacheBytes,
                socks5Proxy = proxyConfig
            ).also {
                danmakuOkHttpKey = key
                danmakuOkHttp = it
            }
        }
        val repo = DanmakuRepository(
            json = json,
            okHttp = client,
            cacheDir = low
        )
        danmakuRepositoryKey = key
        danmakuRepository = repo
        danmakuOkHttpCacheScopeDirName = cacheDir.name
        danmakuRepositoryCacheScopeDirName = low.name
        return repo
    }

    internal fun maybePruneScopedCaches(settings: AppSettings) {
        // compareAndSet lets only one caller prune at a time; a concurrent call returns at once
        // instead of waiting.
        if (!scopedCachePruneInProgress.compareAndSet(false, true)) return
        try {
            val now = System.currentTimeMillis()
            val marker = scopedCachePruneMarkerFile()
            // The marker's modification time records the last completed prune. A missing marker
            // reads as 0 and forces a prune.
            val lastPrunedAt = if (marker.exists()) marker.lastModified() else 0L
            // For example, a marker 23 hours old returns early, while one 25 hours old lets the
            // prune proceed.
            if (lastPrunedAt > 0L && now - lastPrunedAt < SCOPED_CACHE_PRUNE_INTERVAL_MS) {
                return
            }
            // Protected directories are the ones derived from the given settings plus the ones
            // recorded by the latest getter calls; nulls for services never built are dropped.
            val activeLeafDirs = buildActiveScopedCacheDirNames(settings) +
                listOfNotNull(
                    embyOkHttpCacheScopeDirName,
                    embyImageLoaderCacheScopeDirName,
                    danmakuOkHttpCacheScopeDirName,
                    danmakuRepositoryCacheScopeDirName
                )
            var deletedDirs = 0
            // Each root is pruned with the same protected set and the 24-hour threshold, and the
            // deletion counts are summed for the log.
            for (root in scopedCacheRootDirs()) {
                deletedDirs += pruneScopedCacheRoot(
                    rootDir = root,
                    activeDirNames = activeLeafDirs,
                    nowMs = now,
                    staleAfterMs = SCOPED_CACHE_PRUNE_INTERVAL_MS
                )
            }
            // The marker is written only after every root has been processed. An exception skips
            // the write, so the next six-hourly run tries again.
            ensureMarkerFile(marker, now)
            AppLog.i("CachePrune", "daily scoped cache prune complete deleted=$deletedDirs")
        } catch (error: Throwable) {
            AppLog.w("CachePrune", "daily scoped cache prune failed", error)
        } finally {
            // The flag is released in finally, which includes the early return above.
            scopedCachePruneInProgress.set(false)
        }
    }

    private fun scopedCachePruneMarkerFile(): File {
        // The marker lives under filesDir rather than cacheDir, so clearing the app cache does not
        // reset the prune timer.
        return File(appContext.filesDir, "cache_maintenance/${SCOPED_CACHE_PRUNE_MARKER_FILE}")
    }

    /**
     * This list has to name the same roots the getters build their directories under, or those
     * caches are never pruned.
     */
    private fun scopedCacheRootDirs(): List<File> {
        return listOf(
            File(appContext.cacheDir, "tvx_okhttp_cache"),
            File(appContext.cacheDir, "tvx_coil_cache"),
            File(appContext.cacheDir, "tvx_danmaku_okhttp_cache"),
            File(appContext.cacheDir, "tvx_danmaku_cache")
        )
    }

    private fun buildActiveScopedCacheDirNames(settings: AppSettings): Set<String> {
        return buildProtectedScopedCacheDirNames(settings)
    }

    /**
     * Holds everything a portal callback needs to call one Emby server as one logged-in user. The
     * client comes from getEmbyOkHttp, so it shares the app's cache and proxy setup.
     */
    internal data class RemoteApiContext(
        val settings: AppSettings,
        val server: StoredServer,
        val session: StoredSession,
        val baseUrl: HttpUrl,
        val okHttp: OkHttpClient,
        val api: com.dorrilin.emby.emby.EmbyApi
    )

    /**
     * A non-blank server id from the request wins after trimming. Otherwise the active session's
     * server is used, and null means neither exists.
     */
    private fun resolveRemoteServerId(settings: AppSettings, preferredServerId: String?): String? {
        val target = preferredServerId?.trim()?.takeIf { it.isNotBlank() }
        if (target != null) return target
        return settings.session?.serverId?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * A per-server session is preferred; the active session is used only when it belongs to the
     * same server.
     */
    private fun resolveSessionForServer(settings: AppSettings, serverId: String): StoredSession? {
        return settings.sessionsByServer[serverId]
            ?: settings.session?.takeIf { it.serverId == serverId }
    }

    /**
     * Returns null, which callers report as not_logged_in, when there is no snapshot, no server
     * id, no session, no stored server with that id, or a base URL that does not normalize.
     */
    private fun remoteApiContext(preferredServerId: String? = null): RemoteApiContext? {
        val settings = latestSettingsOrNull() ?: return null
        val serverId = resolveRemoteServerId(settings, preferredServerId) ?: return null
        val session = resolveSessionForServer(settings, serverId) ?: return null
        val server = settings.servers.firstOrNull { it.id == serverId } ?: return null
        val baseUrl = EmbyUrl.normalizeServerBaseUrl(server.baseUrl) ?: return null
        // getEmbyOkHttp also refreshes the snapshot with these settings and may replace the cached
        // client that later callers receive.
        val okHttp = getEmbyOkHttp(settings, server, session, settings.maxCacheMb)
        val api = EmbyApi.create(json, server, okHttp)
        return RemoteApiContext(
            settings = settings,
            server = server,
            session = session,
            baseUrl = baseUrl,
            okHttp = okHttp,
            api = api
        )
    }

    /**
     * Read-only: reports the source and display state from the snapshot. A blank URL adds a hint
     * message but still answers ok=true.
     */
    private fun fetchRemoteDanmakuSettings(): RemoteDanmakuSettingsResponse {
        val settings = latestSettingsOrNull()
            ?: return RemoteDanmakuSettingsResponse(
                ok = false,
                error = "settings_unavailable"
            )
        val source = settings.danmakuSource
        return RemoteDanmakuSettingsResponse(
            ok = true,
            enabled = source.enabled,
            visible = settings.danmakuDisplay.visible,
            interfaceUrl = source.interfaceUrl.trim(),
            message = if (source.interfaceUrl.isBlank()) "未配置弹幕源地址" else null
        )
    }

    private fun saveRemoteDanmakuSettings(request: RemoteDanmakuSettingsRequest): RemoteDanmakuSettingsResponse {
        val settings = latestSettingsOrNull()
            ?: return RemoteDanmakuSettingsResponse(
                ok = false,
                error = "settings_unavailable"
            )
        // A null interfaceUrl means keep the stored URL. Any value given, even an empty one, is
        // trimmed and validated; an invalid one returns the unchanged settings with
        // invalid_interface_url and saves nothing.
        val rawInterfaceUrl = request.interfaceUrl
        val urlProvided = rawInterfaceUrl != null
        val normalizedUrl = if (!urlProvided) {
            settings.danmakuSource.interfaceUrl.trim()
        } else {
            DanmakuUrlNormalizer.trimAndValidate(rawInterfaceUrl.orEmpty().trim())
                ?: return RemoteDanmakuSettingsResponse(
                    ok = false,
                    enabled = settings.danmakuSource.enabled,
                    visible = settings.danmakuDisplay.visible,
                    interfaceUrl = settings.danmakuSource.interfaceUrl.trim(),
                    message = "地址无效，请填写 http(s)://host[:port]/api/v1/<token> 或兼容地址",
                    error = "invalid_interface_url"
                )
        }
        // An explicit enabled flag wins. Otherwise a given URL enables the source exactly when it
        // is non-blank, and an absent URL keeps the old flag.
        val nextSourceEnabled = request.enabled ?: if (urlProvided) {
            normalizedUrl.isNotBlank()
        } else {
            settings.danmakuSource.enabled
        }
        // A source is never saved as enabled without a URL: enabled=true with an empty stored URL
        // is stored as false.
        val nextSource = settings.danmakuSource.copy(
            enabled = nextSourceEnabled && normalizedUrl.isNotBlank(),
            interfaceUrl = normalizedUrl
        )
        // Visibility changes only when the request sets it.
        val nextDisplay = request.visible?.let { settings.danmakuDisplay.copy(visible = it) } ?: settings.danmakuDisplay
        // The snapshot is updated before the blocking write so that portal reads see the change at
        // once.
        updateSettingsSnapshot(
            settings.copy(
                danmakuSource = nextSource,
                danmakuDisplay = nextDisplay
            )
        )
        // Blocks the calling thread until prefs has stored the change, so the response below
        // reflects persisted state.
        runBlocking {
            prefs.update {
                it.copy(
                    danmakuSource = nextSource,
                    danmakuDisplay = nextDisplay
                )
            }
        }
        // The message branches are checked in order: a blank URL first, then enabled and visible,
        // then enabled alone.
        val message = when {
            nextSource.interfaceUrl.isBlank() -> "已清空弹幕源地址"
            nextSource.enabled && nextDisplay.visible -> "弹幕源已保存并启用，弹幕显示已打开"
            nextSource.enabled -> "弹幕源已保存并启用"
            else -> "弹幕源已保存"
        }
        return RemoteDanmakuSettingsResponse(
            ok = true,
            enabled = nextSource.enabled,
            visible = nextDisplay.visible,
            interfaceUrl = nextSource.interfaceUrl.trim(),
            message = message
        )
    }

    private fun fetchRemoteCatalogServers(): RemoteCatalogServersResponse {
        val settings = latestSettingsOrNull()
            ?: return RemoteCatalogServersResponse(ok = false, error = "settings_unavailable")
        // The active server is the current session's server; servers with no stored name are
        // labelled by their base URL.
        val currentServerId = settings.session?.serverId?.trim()?.takeIf { it.isNotBlank() }
        val servers = settings.servers.map { server ->
            RemoteCatalogServer(
                id = server.id,
                name = server.name?.trim()?.takeIf { it.isNotBlank() } ?: server.baseUrl,
                active = currentServerId == server.id,
                loggedIn = resolveSessionForServer(settings, server.id) != null
            )
        }
        return RemoteCatalogServersResponse(
            ok = true,
            activeServerId = currentServerId,
            items = servers
        )
    }

    private fun fetchRemoteCatalogViews(serverId: String?): RemoteCatalogViewsResponse {
        val ctx = remoteApiContext(serverId) ?: return RemoteCatalogViewsResponse(
            ok = false,
            error = "not_logged_in"
        )
        // runCatching around runBlocking turns network and parsing failures into ok=false,
        // carrying the exception message or, when that is null, its toString.
        return runCatching {
            runBlocking {
                val resp = ctx.api.getViews(userId = ctx.session.userId)
                RemoteCatalogViewsResponse(
                    ok = true,
                    items = resp.items.map(::mapToRemoteCatalogItem)
                )
            }
        }
            .getOrElse { error ->
                RemoteCatalogViewsResponse(
                    ok = false,
                    error = error.message ?: error.toString()
                )
            }
    }

    private fun fetchRemoteCatalogItems(serverId: String?, parentId: String?): RemoteCatalogItemsResponse {
        val ctx = remoteApiContext(serverId) ?: return RemoteCatalogItemsResponse(
            ok = false,
            error = "not_logged_in"
        )
        // A blank or whitespace parentId becomes null and is passed on as no parent.
        val nextParentId = parentId?.trim()?.takeIf { it.isNotBlank() }
        // Listing is delegated to CatalogItemsFetch with the context and this container; a failure
        // response keeps the normalized parentId.
        return runCatching {
            runBlocking {
                CatalogItemsFetch(nextParentId, ctx, this@AppContainer)()
            }
        }
            .getOrElse { error ->
                RemoteCatalogItemsResponse(
                    ok = false,
                    parentId = nextParentId,
                    error = error.message ?: error.toString()
                )
            }
    }

    private fun fetchRemoteCatalogSearch(serverId: String?, query: String): RemoteCatalogItemsResponse {
        val ctx = remoteApiContext(serverId) ?: return RemoteCatalogItemsResponse(
            ok = false,
            error = "not_logged_in"
        )
        val safeQuery = query.trim()
        // A blank query answers ok=true with an empty list and sends no request.
        if (safeQuery.isBlank()) {
            return RemoteCatalogItemsResponse(
                ok = true,
                title = "搜索结果",
                items = emptyList()
            )
        }
        return runCatching {
            runBlocking {
                CatalogSearchFetch(ctx, safeQuery, this@AppContainer)()
            }
        }
            .getOrElse { error ->
                RemoteCatalogItemsResponse(
                    ok = false,
                    title = "搜索结果",
                    error = error.message ?: error.toString()
                )
            }
    }

    private fun fetchRemoteCatalogEpisodes(serverId: String?, seasonId: String): RemoteCatalogItemsResponse {
        val ctx = remoteApiContext(serverId) ?: return RemoteCatalogItemsResponse(
            ok = false,
            error = "not_logged_in"
        )
        val safeSeasonId = seasonId.trim()
        // A blank season id is rejected before any request is made.
        if (safeSeasonId.isBlank()) {
            return RemoteCatalogItemsResponse(
                ok = false,
                error = "missing itemId"
            )
        }
        return runCatching {
            runBlocking {
                EpisodeCatalogFetch(ctx, safeSeasonId, this@AppContainer)()
            }
        }
            .getOrElse { error ->
                RemoteCatalogItemsResponse(
                    ok = false,
                    parentId = safeSeasonId,
                    title = "选集",
                    error = error.message ?: error.toString()
                )
            }
    }

    private fun fetchRemoteCatalogSources(serverId: String?, itemId: String): RemoteCatalogSourcesResponse {
        // The not_logged_in response echoes itemId untrimmed, while the later responses use the
        // trimmed id.
        val ctx = remoteApiContext(serverId) ?: return RemoteCatalogSourcesResponse(
            ok = false,
            itemId = itemId,
            error = "not_logged_in"
        )
        val safeItemId = itemId.trim()
        if (safeItemId.isBlank()) {
            return RemoteCatalogSourcesResponse(
                ok = false,
                itemId = safeItemId,
                error = "missing itemId"
            )
        }
        return runCatching {
            runBlocking {
                val resp = ctx.api.getPlaybackInfo(userId = ctx.session.userId, itemId = safeItemId)
                // Sources without an id get "source-<index>", for example "source-0".
                val sources = resp.mediaSources.mapIndexed { index, source ->
                    val streams = source.mediaStreams.orEmpty()
                    // The video stream is the first one typed Video or carrying any codec, width
                    // or height, so stream order decides when several streams match.
                    val firstVideo = streams.firstOrNull {
                        it.type.equals("Video", ignoreCase = true) || it.codec != null || it.width != null || it.height != null
                    }
                    // For example, 1920 by 1080 with codec h264 gives 1920x1080 / h264; a codec
                    // alone gives h264; with neither, the result is null.
                    val size = buildString {
                        if (firstVideo?.width != null && firstVideo.height != null) {
                            append(firstVideo.width).append("x").append(firstVideo.height)
                        }
                        firstVideo?.codec?.takeIf { it.isNotBlank() }?.let {
                            if (isNotBlank()) append(" / ")
                            append(it)
                        }
                    }.ifBlank { null }
                    // The label joins a non-blank name and the size with a middle dot, such as 4K
                    // · 3840x2160 / hevc. It falls back to the id, or to source-<index>, when both
                    // are missing.
                    RemoteSourceOption(
                        id = source.id ?: "source-$index",
                        label = listOfNotNull(source.name?.takeIf { it.isNotBlank() }, size).joinToString(" · ").ifBlank { source.id ?: "source-$index" },
                        container = source.container,
                        width = firstVideo?.width,
                        height = firstVideo?.height
                    )
                }
                RemoteCatalogSourcesResponse(
                    ok = true,
                    itemId = safeItemId,
                    items = sources
                )
            }
        }
            .getOrElse { error ->
                RemoteCatalogSourcesResponse(
                    ok = false,
                    itemId = safeItemId,
                    error = error.message ?: error.toString()
                )
            }
    }

    private fun fetchRemotePoster(
        serverId: String?,
        itemId: String,
        tag: String?
    ): RemotePosterPayload? {
        // Every failure returns null: no login, a blank id, an HTTP error, an empty body or an
        // exception.
        val ctx = remoteApiContext(serverId) ?: return null
        val safeItemId = itemId.trim()
        if (safeItemId.isBlank()) return null
        // Requests the primary image at most 360 pixels wide, with the trimmed tag when one was
        // given; the last argument is passed as null.
        val buildUrl = EmbyImages.itemPrimary(
            baseUrl = ctx.baseUrl,
            itemId = safeItemId,
            tag = tag?.trim()?.takeIf { it.isNotBlank() },
            maxWidth = 360,
            null
        )
        return runCatching {
            val request = Request.Builder().url(buildUrl).get().build()
            ctx.okHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                val bytes = body.bytes()
                if (bytes.isEmpty()) return null
                // The MIME type falls back to image/jpeg when the response gives no content type.
                RemotePosterPayload(
                    mimeType = response.body?.contentType()?.toString().orEmpty().ifBlank { "image/jpeg" },
                    bytes = bytes
                )
            }
        }.getOrNull()
    }

    /**
     * Folder-like types, including Series and Season, become folders. Anything that is not a
     * folder is playable, and Movie or Episode stay playable even when the server flags them as
     * folders.
     */
    internal fun mapToRemoteCatalogItem(item: BaseItemDto): RemoteCatalogItem {
        val type = item.type?.trim().orEmpty()
        val isFolder = item.isFolder == true ||
            type.equals("Folder", ignoreCase = true) ||
            type.equals("CollectionFolder", ignoreCase = true) ||
            type.equals("Series", ignoreCase = true) ||
            type.equals("Season", ignoreCase = true)
        val isPlayable = !isFolder ||
            type.equals("Movie", ignoreCase = true) ||
            type.equals("Episode", ignoreCase = true)
        // For example, an Episode with parentIndexNumber 2 and indexNumber 5 gives S2 E5, and
        // without a season number it gives E5. Negative numbers clamp to 0, and other types get no
        // label.
        val subtitle = when {
            type.equals("Episode", ignoreCase = true) -> {
                val season = item.parentIndexNumber?.coerceAtLeast(0)
                val episode = item.indexNumber?.coerceAtLeast(0)
                if (season != null && episode != null) "S$season E$episode"
                else episode?.let { "E$it" }
            }
            else -> null
        }
        // The poster tag is chosen in this order: primaryImageTag, then the Primary, Thumb and
        // Backdrop entries of imageTags.
        val poster = item.primaryImageTag
            ?: item.imageTags?.get("Primary")
            ?: item.imageTags?.get("Thumb")
            ?: item.imageTags?.get("Backdrop")
        // Blank names, types, overviews and image tags become null, and overviews are cut to 180
        // characters.
        return RemoteCatalogItem(
            id = item.id,
            name = item.name?.trim()?.takeIf { it.isNotBlank() },
            type = type.takeIf { it.isNotBlank() },
            isFolder = isFolder,
            playable = isPlayable,
            parentId = item.parentId,
            collectionType = item.collectionType,
            productionYear = item.productionYear,
            episodeLabel = subtitle,
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() }?.take(180),
            imageTag = poster?.trim()?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Drops plain folders so a listing keeps Series and content items; an empty list is returned
     * as it is.
     */
    internal fun filterBrowsableItems(items: List<BaseItemDto>): List<BaseItemDto> {
        if (items.isEmpty()) return items
        return items.filterNot(::isPlainFolder)
    }

    /**
     * Series is never a plain folder, even though the item mapper marks it as a folder. Folder,
     * Season and CollectionFolder are plain folders, and so is any item flagged isFolder that has
     * no type.
     */
    internal fun isPlainFolder(item: BaseItemDto): Boolean {
        val type = item.type?.trim().orEmpty()
        if (type.equals("Series", ignoreCase = true)) return false
        return type.equals("Folder", ignoreCase = true) ||
            type.equals("Season", ignoreCase = true) ||
            type.equals("CollectionFolder", ignoreCase = true) ||
            (item.isFolder == true && type.isBlank())
    }

    /**
     * listOfNotNull drops null parts before joining with a pipe. For example, a null overrideIp
     * and no session give id|baseUrl|false|deviceId|256|fingerprint.
     */
    private fun buildEmbyClientKey(
        server: StoredServer,
        deviceId: String,
        session: StoredSession?,
        maxCacheMb: Int,
        socksProxyFingerprint: String
    ): String {
        return listOfNotNull(
            server.id,
            server.baseUrl,
            server.overrideIp,
            server.bypassSocks5Proxy.toString(),
            deviceId,
            session?.userId,
            session?.accessToken,
            maxCacheMb.toString(),
            socksProxyFingerprint
        ).joinToString("|")
    }

    private companion object {
        /**
         * 24 hours is 86,400,000 ms. It is the minimum gap between prunes and is also passed as
         * staleAfterMs to each root prune.
         */
        const val SCOPED_CACHE_PRUNE_INTERVAL_MS: Long = 24L * 60L * 60L * 1000L
        const val SCOPED_CACHE_PRUNE_MARKER_FILE: String = "scoped_cache_pruned.marker"
    }
}
