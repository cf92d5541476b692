/*
 * Builds one self-contained HTML page, with inline CSS and script, that a browser on the same LAN
 * loads to drive the TV app and browse its media catalog. Once loaded, the script polls /api/state
 * every 900 ms to show playback state and update the seek slider. It posts key and playback
 * commands to /api/command, and posts danmaku settings changes to /api/settings/danmaku. Catalog
 * data comes through a cached, throttled GET helper that feeds the server, library, item, search,
 * source and episode views. Every request carries the token as a query parameter, and catalog and
 * poster requests also carry the selected serverId. The chosen tab is kept in localStorage.
 */
package com.dorrilin.emby.data

/**
 * Only the token is substituted into the otherwise fixed template, and the page fetches all live
 * data itself after it loads. The body is a Kotlin raw string, so any $ followed by an identifier
 * or a brace in the CSS or script would also be interpolated; such text must be written as ${'$'}.
 * trimIndent drops the first and last blank lines but removes no indentation, because the doctype
 * line starts at column zero.
 */
fun buildLanRemoteControlPortalHtml(token: String): String {
    // Quotes are stripped so the token cannot close the embedded JS string literal.
    val safeToken = token.replace("\"", "")
    // In the script, apiGetCached keys its cache by full path and returns unexpired entries.
    // Unless force is set, it shares one in-flight promise per path. It also spaces calls to the
    // same endpoint, with the query stripped, by a minimum gap. loadViews, loadItems and
    // searchMedia discard any response whose serial is no longer the latest. bindHold sends once,
    // then repeats every 130 ms after 280 ms until release. bindClick ignores repeats within 220
    // ms, because click, pointerup and touchend can all fire for one tap. Seek step example: a
    // 3,600,000 ms duration gives max(1000, 3600000/500) = 7200 ms.
    return """
<!doctype html>
<html lang="zh-CN">
<head>
  <meta charset="utf-8" />
  <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover" />
  <title>TVX 控制台</title>
  <style>
    :root {
      --bg: #0a1118;
      --bg2: #121d2b;
      --surface: #111a27;
      --surface-soft: #172336;
      --surface-strong: #1e2f47;
      --line: #2d4059;
      --txt: #edf2f9;
      --muted: #9daec1;
      --primary: #62b0ff;
      --primary-ink: #071728;
      --success: #46c9a8;
      --danger: #ff9a86;
      --chip: #1b2940;
    }
    * {
      box-sizing: border-box;
      -webkit-tap-highlight-color: transparent;
    }
    body {
      margin: 0;
      color: var(--txt);
      font-family: 'Inter', 'Noto Sans SC', -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
      background:
        radial-gradient(120vw 90vw at 100% -10%, #1a3659 0, transparent 56%),
        radial-gradient(80vw 70vw at -10% 110%, #15304b 0, transparent 52%),
        linear-gradient(168deg, var(--bg), var(--bg2));
      min-height: 100vh;
    }
    .app {
      max-width: 1040px;
      margin: 0 auto;
      padding: 18px 14px 28px;
    }
    .top-card {
      border: 1px solid var(--line);
      background: linear-gradient(180deg, rgba(255, 255, 255, 0.04), rgba(255, 255, 255, 0)), var(--surface);
      border-radius: 18px;
      padding: 14px;
      display: flex;
      flex-direction: column;
      gap: 12px;
      margin-bottom: 10px;
    }
    .brand h1 {
      margin: 0;
      font-size: 24px;
      letter-spacing: 0.2px;
    }
    .brand p {
      margin: 6px 0 0;
      color: var(--muted);
      font-size: 13px;
    }
    .status-strip {
      display: flex;
      align-items: center;
      flex-wrap: wrap;
      gap: 8px;
      color: var(--muted);
      font-size: 12px;
    }
    .conn-pill {
      display: inline-flex;
      align-items: center;
      gap: 6px;
      border-radius: 999px;
      border: 1px solid var(--line);
      background: var(--surface-soft);
      padding: 5px 10px;
      color: var(--txt);
    }
    .dot {
      width: 8px;
      height: 8px;
      border-radius: 999px;
      background: #8a9db5;
      box-shadow: 0 0 0 2px rgba(138, 157, 181, 0.18);
    }
    .dot.online {
      background: var(--success);
      box-shadow: 0 0 0 2px rgba(70, 201, 168, 0.18);
    }
    .dot.offline {
      background: var(--danger);
      box-shadow: 0 0 0 2px rgba(255, 154, 134, 0.2);
    }
    .tabs {
      display: grid;
      grid-template-columns: repeat(3, minmax(0, 1fr));
      gap: 8px;
      margin-bottom: 12px;
    }
    .tab {
      border: 1px solid var(--line);
      background: var(--surface-soft);
      color: var(--txt);
      border-radius: 12px;
      padding: 10px 8px;
      font-size: 13px;
      font-weight: 600;
      text-align: center;
    }
    .tab.active {
      background: linear-gradient(90deg, #76bfff, #56d8b9);
      color: var(--primary-ink);
      border-color: transparent;
    }
    .section-card {
      border: 1px solid var(--line);
      background: linear-gradient(180deg, rgba(255, 255, 255, 0.03), rgba(255, 255, 255, 0)), var(--surface);
      border-radius: 18px;
      padding: 14px;
      margin-bottom: 12px;
    }
    .hidden {
      display: none;
    }
    .panel-head {
      display: flex;
      align-items: center;
      justify-content: space-between;
      gap: 10px;
      margin-bottom: 10px;
    }
    .panel-head h2 {
      margin: 0;
      font-size: 17px;
    }
    .panel-head p {
      margin: 4px 0 0;
      color: var(--muted);
      font-size: 12px;
    }
    .row {
      display: flex;
      gap: 8px;
      flex-wrap: wrap;
      align-items: center;
    }
    button {
      border: 1px solid #35506f;
      border-radius: 10px;
      padding: 9px 11px;
      background: var(--surface-soft);
      color: var(--txt);
      font-size: 13px;
      min-width: 68px;
      font-weight: 600;
      cursor: pointer;
      transition: transform 0.06s ease, filter 0.14s ease, border-color 0.14s ease;
    }
    button:active {
      transform: scale(0.98);
    }
    button:hover {
      border-color: #4a6d95;
      filter: brightness(1.04);
    }
    button.btn-primary {
      background: linear-gradient(180deg, #7bc4ff, #58adff);
      border-color: transparent;
      color: var(--primary-ink);
    }
    button.btn-warn {
      background: #43261f;
      border-color: #6a3d33;
      color: #ffd8cf;
    }
    button.btn-ghost {
      background: transparent;
      border-color: var(--line);
      color: #bfd0e4;
    }
    .remote-layout {
      display: grid;
      grid-template-columns: 1fr;
      gap: 12px;
    }
    .stack {
      display: grid;
      gap: 10px;
    }
    .card {
      border: 1px solid var(--line);
      border-radius: 14px;
      background: var(--surface-soft);
      padding: 12px;
    }
    .card-head {
      display: flex;
      align-items: center;
      justify-content: space-between;
      gap: 8px;
      margin-bottom: 8px;
    }
    .card-head h3 {
      margin: 0;
      font-size: 14px;
      letter-spacing: .1px;
    }
    .muted {
      color: var(--muted);
      font-size: 12px;
    }
    .state-grid {
      display: grid;
      grid-template-columns: repeat(2, minmax(0, 1fr));
      gap: 8px 10px;
      font-size: 13px;
    }
    .k {
      color: var(--muted);
      font-size: 12px;
    }
    .v {
      font-weight: 600;
      line-height: 1.28;
      word-break: break-word;
      margin-top: 2px;
    }
    .progress-track {
      margin-top: 10px;
      width: 100%;
      height: 8px;
      border-radius: 999px;
      background: #253b57;
      overflow: hidden;
    }
    .bar {
      height: 100%;
      background: linear-gradient(90deg, #7bc4ff, #55d9bc);
      width: 0%;
    }
    .hint {
      color: var(--muted);
      font-size: 12px;
      margin-top: 8px;
    }
    .seek-wrap {
      display: grid;
      gap: 8px;
    }
    input[type=text] {
      flex: 1;
      border-radius: 10px;
      border: 1px solid #35506f;
      background: #111c2b;
      color: var(--txt);
      padding: 10px 12px;
      font-size: 14px;
      outline: none;
    }
    input[type=text]:focus {
      border-color: #66b4ff;
      box-shadow: 0 0 0 2px rgba(98, 176, 255, 0.22);
    }
    input[type=range] {
      width: 100%;
      accent-color: #66b4ff;
    }
    .dpad {
      display: grid;
      grid-template-columns: 62px 62px 62px;
      grid-template-rows: 62px 62px 62px;
      gap: 8px;
      justify-content: center;
      margin-top: 4px;
    }
    .dpad button {
      padding: 0;
      font-size: 18px;
      min-width: 0;
      border-radius: 14px;
      background: var(--surface-strong);
    }
    .dpad .center {
      background: linear-gradient(180deg, #80c8ff, #57adff);
      color: var(--primary-ink);
      border-color: transparent;
      font-weight: 800;
      letter-spacing: .2px;
    }
    .cmd-row {
      display: flex;
      gap: 8px;
      flex-wrap: wrap;
      margin-top: 8px;
    }
    .cmd-row.centered {
      justify-content: center;
    }
    .group {
      margin-top: 10px;
    }
    .group:first-child {
      margin-top: 0;
    }
    .group-title {
      color: var(--muted);
      font-size: 12px;
      margin-bottom: 6px;
    }
    .chip-block {
      margin-top: 10px;
      min-width: 0;
    }
    .browse-toolbar {
      display: grid;
      grid-template-columns: repeat(2, minmax(0, 1fr));
      gap: 10px;
      align-items: start;
    }
    .browse-toolbar .chip-block {
      margin-top: 0;
    }
    .chip-title {
      color: var(--muted);
      font-size: 12px;
      margin-bottom: 7px;
    }
    .chip-list {
      display: flex;
      flex-wrap: wrap;
      gap: 8px;
      min-width: 0;
      max-height: 148px;
      overflow: auto;
      padding: 1px 1px 2px;
      scrollbar-width: thin;
      align-content: flex-start;
      overscroll-behavior: contain;
    }
    .chip {
      border: 1px solid var(--line);
      background: var(--chip);
      border-radius: 999px;
      padding: 7px 12px;
      white-space: nowrap;
      font-size: 13px;
      color: #d7e7f8;
      cursor: pointer;
      min-width: 0;
      max-width: 100%;
      overflow: hidden;
      text-overflow: ellipsis;
      font-weight: 600;
    }
    .chip.active {
      border-color: transparent;
      background: linear-gradient(90deg, rgba(123, 196, 255, 0.30), rgba(85, 217, 188, 0.3));
      color: #f2f8ff;
    }
    .items {
      margin-top: 10px;
      display: grid;
      grid-template-columns: repeat(auto-fill, minmax(220px, 1fr));
      gap: 10px;
    }
    .item {
      border: 1px solid #324a68;
      background: #17253a;
      border-radius: 12px;
      padding: 10px;
      display: grid;
      grid-template-columns: 72px 1fr;
      gap: 10px;
      min-height: 102px;
    }
    .cover {
      width: 72px;
      height: 104px;
      border-radius: 8px;
      background: linear-gradient(160deg, #233b5c, #18283d);
      object-fit: cover;
      border: 1px solid #3a567c;
    }
    .item-main {
      min-width: 0;
    }
    .title {
      font-size: 14px;
      font-weight: 700;
      line-height: 1.3;
      max-height: 38px;
      overflow: hidden;
      margin-bottom: 5px;
    }
    .meta {
      font-size: 12px;
      color: #afc2d9;
      margin-bottom: 7px;
      line-height: 1.2;
      min-height: 16px;
    }
    .actions {
      display: flex;
      gap: 6px;
      flex-wrap: wrap;
    }
    .actions button {
      font-size: 12px;
      padding: 7px 9px;
      min-width: auto;
      border-radius: 8px;
      font-weight: 700;
    }
    .search-line {
      display: flex;
      gap: 8px;
      margin-bottom: 8px;
    }
    .search-line input {
      min-width: 0;
    }
    .tiny {
      color: var(--muted);
      font-size: 12px;
    }
    .modal {
      position: fixed;
      inset: 0;
      background: rgba(2, 6, 12, 0.68);
      display: none;
      align-items: center;
      justify-content: center;
      padding: 18px;
      z-index: 30;
    }
    .modal.show {
      display: flex;
    }
    .modal-card {
      width: min(720px, 96vw);
      max-height: 80vh;
      overflow: auto;
      border-radius: 16px;
      border: 1px solid var(--line);
      background: #111b2a;
      padding: 14px;
    }
    .modal-list {
      display: flex;
      flex-direction: column;
      gap: 8px;
      margin-top: 8px;
    }
    .modal-list button {
      width: 100%;
      text-align: left;
      padding: 10px 11px;
      border-radius: 11px;
      font-size: 13px;
      background: #1a2a3f;
    }
    @media (min-width: 720px) {
      .top-card {
        flex-direction: row;
        align-items: center;
        justify-content: space-between;
      }
      .status-strip {
        justify-content: flex-end;
      }
      .tabs {
        max-width: 520px;
      }
    }
    @media (min-width: 940px) {
      .remote-layout {
        grid-template-columns: 1.25fr .95fr;
      }
    }
    @media (max-width: 640px) {
      .tabs {
        grid-template-columns: 1fr;
      }
      .browse-toolbar {
        grid-template-columns: 1fr;
      }
      .chip-list {
        max-height: 184px;
      }
      .state-grid {
        grid-template-columns: 1fr;
      }
      .search-line {
        flex-direction: column;
      }
      .search-line button {
        width: 100%;
      }
    }
  </style>
</head>
<body>
  <div class="app">
    <header class="top-card">
      <div class="brand">
        <h1>TVX 控制台</h1>
        <p>同一局域网可用</p>
      </div>
      <div class="status-strip">
        <div class="conn-pill">
          <span id="connDot" class="dot offline"></span>
          <span id="connText">等待连接</span>
        </div>
        <span id="lastCmdMini">最近指令: -</span>
      </div>
    </header>

    <nav class="tabs">
      <button id="tabRemote" class="tab active">遥控</button>
      <button id="tabBrowse" class="tab">媒体库</button>
      <button id="tabSearch" class="tab">搜索</button>
    </nav>

    <section id="panelRemote" class="section-card">
      <div class="remote-layout">
        <div class="stack">
          <article class="card">
            <div class="card-head">
              <h3>播放状态</h3>
              <span class="muted">实时同步</span>
            </div>
            <div class="state-grid">
              <div><div class="k">页面</div><div id="routeLabel" class="v">-</div></div>
              <div><div class="k">状态</div><div id="playState" class="v">-</div></div>
              <div><div class="k">标题</div><div id="mediaTitle" class="v">-</div></div>
              <div><div class="k">控件</div><div id="controls" class="v">-</div></div>
              <div><div class="k">时间轴</div><div id="timeline" class="v">-</div></div>
              <div><div class="k">最近指令</div><div id="lastCmd" class="v">-</div></div>
            </div>
            <div class="progress-track"><div id="bar" class="bar"></div></div>
            <div id="msg" class="hint">准备就绪</div>
          </article>

          <article class="card">
            <div class="card-head">
              <h3>进度跳转</h3>
              <span class="muted">支持秒数或时分秒</span>
            </div>
            <div class="seek-wrap">
              <input id="seekRange" type="range" min="0" max="1" value="0" step="1000" />
              <div class="row">
                <input id="seekInput" type="text" placeholder="例如 01:23:45 或 3600" />
                <button id="seekGo" class="btn-primary">跳转</button>
              </div>
              <div id="seekHint" class="tiny">拖动进度条或输入时间</div>
            </div>
          </article>

          <article class="card">
            <div class="card-head">
              <h3>弹幕源</h3>
              <span id="danmakuState" class="muted">读取中</span>
            </div>
            <div class="seek-wrap">
              <input
                id="danmakuUrl"
                type="text"
                placeholder="http://host:port/api/v1/token"
                autocomplete="off"
                autocapitalize="off"
                spellcheck="false"
              />
              <div class="row" style="justify-content:flex-start;">
                <label class="tiny" style="display:flex;align-items:center;gap:8px;">
                  <input id="danmakuVisible" type="checkbox" />
                  立即显示弹幕
                </label>
              </div>
              <div class="row">
                <button id="danmakuSave" class="btn-primary">保存并启用</button>
                <button id="danmakuSaveOnly" class="btn-ghost">仅保存</button>
                <button id="danmakuDisable" class="btn-warn">停用</button>
              </div>
              <div id="danmakuHint" class="tiny">支持 misaka / dandanplay 兼容接口，保存值保持原样，播放器请求时再兼容补全</div>
            </div>
          </article>
        </div>

        <div class="stack">
          <article class="card">
            <div class="card-head">
              <h3>方向键</h3>
              <span class="muted">长按连续发送</span>
            </div>
            <div class="dpad">
              <div></div><button id="up">▲</button><div></div>
              <button id="left">◀</button><button id="ok" class="center">OK</button><button id="right">▶</button>
              <div></div><button id="down">▼</button><div></div>
            </div>
            <div class="cmd-row centered">
              <button id="back" class="btn-warn">返回</button>
              <button id="home">主页</button>
              <button id="settings">设置</button>
            </div>
          </article>

          <article class="card">
            <div class="group">
              <div class="group-title">播放</div>
              <div class="cmd-row">
                <button id="play" class="btn-primary">播放/暂停</button>
                <button id="rewind">-10 秒</button>
                <button id="forward">+10 秒</button>
                <button id="prevItem">上一集</button>
                <button id="nextItem">下一集</button>
              </div>
            </div>
            <div class="group">
              <div class="group-title">面板</div>
              <div class="cmd-row">
                <button id="showCtrl">显示控件</button>
                <button id="hideCtrl">隐藏控件</button>
                <button id="subtitle">字幕</button>
                <button id="audio">音轨</button>
              </div>
            </div>
            <div class="group">
              <div class="group-title">音量</div>
              <div class="cmd-row">
                <button id="volUp">音量+</button>
                <button id="volDown">音量-</button>
              </div>
            </div>
          </article>
        </div>
      </div>
    </section>

    <section id="panelBrowse" class="section-card hidden">
      <div class="panel-head">
        <div>
          <h2>媒体库</h2>
          <p id="serverHint">服务器: -</p>
        </div>
        <button id="refreshViews" class="btn-ghost">刷新</button>
      </div>
      <div class="browse-toolbar">
        <div class="chip-block">
          <div class="chip-title">服务器</div>
          <div id="serverList" class="chip-list"></div>
        </div>
        <div class="chip-block">
          <div class="chip-title">媒体库</div>
          <div id="viewList" class="chip-list"></div>
        </div>
      </div>
      <div id="browseItems" class="items"></div>
    </section>

    <section id="panelSearch" class="section-card hidden">
      <div class="panel-head">
        <div>
          <h2>搜索</h2>
          <p>按片名、演员或关键词搜索</p>
        </div>
      </div>
      <div class="search-line">
        <input id="searchInput" type="text" placeholder="输入关键词" />
        <button id="searchBtn" class="btn-primary">搜索</button>
      </div>
      <div id="searchItems" class="items"></div>
    </section>
  </div>

  <div id="sourceModal" class="modal">
    <div class="modal-card">
      <div class="panel-head">
        <div>
          <h2>选择片源</h2>
        </div>
        <button id="closeModal" class="btn-ghost">关闭</button>
      </div>
      <div id="sourceList" class="modal-list"></div>
    </div>
  </div>

  <div id="episodeModal" class="modal">
    <div class="modal-card">
      <div class="panel-head">
        <div>
          <h2 id="episodeTitle">选择剧集</h2>
        </div>
        <button id="closeEpisodeModal" class="btn-ghost">关闭</button>
      </div>
      <div id="episodeList" class="modal-list"></div>
    </div>
  </div>

  <script>
    const token = "$safeToken";
    const TAB_STORAGE_KEY = 'tvx.remote.activeTab';

    const msg = document.getElementById('msg');
    const connDot = document.getElementById('connDot');
    const connText = document.getElementById('connText');
    const lastCmdMini = document.getElementById('lastCmdMini');
    const routeLabel = document.getElementById('routeLabel');
    const playState = document.getElementById('playState');
    const mediaTitle = document.getElementById('mediaTitle');
    const controls = document.getElementById('controls');
    const timeline = document.getElementById('timeline');
    const lastCmd = document.getElementById('lastCmd');
    const bar = document.getElementById('bar');
    const seekRange = document.getElementById('seekRange');
    const seekInputBox = document.getElementById('seekInput');
    const seekGoBtn = document.getElementById('seekGo');
    const seekHint = document.getElementById('seekHint');
    const danmakuState = document.getElementById('danmakuState');
    const danmakuUrlInput = document.getElementById('danmakuUrl');
    const danmakuVisibleInput = document.getElementById('danmakuVisible');
    const danmakuSaveBtn = document.getElementById('danmakuSave');
    const danmakuSaveOnlyBtn = document.getElementById('danmakuSaveOnly');
    const danmakuDisableBtn = document.getElementById('danmakuDisable');
    const danmakuHint = document.getElementById('danmakuHint');

    const tabRemote = document.getElementById('tabRemote');
    const tabBrowse = document.getElementById('tabBrowse');
    const tabSearch = document.getElementById('tabSearch');
    const panelRemote = document.getElementById('panelRemote');
    const panelBrowse = document.getElementById('panelBrowse');
    const panelSearch = document.getElementById('panelSearch');

    const serverHint = document.getElementById('serverHint');
    const serverList = document.getElementById('serverList');
    const viewList = document.getElementById('viewList');
    const browseItems = document.getElementById('browseItems');
    const searchInput = document.getElementById('searchInput');
    const searchBtn = document.getElementById('searchBtn');
    const searchItems = document.getElementById('searchItems');
    const sourceModal = document.getElementById('sourceModal');
    const sourceList = document.getElementById('sourceList');
    const closeModal = document.getElementById('closeModal');
    const episodeModal = document.getElementById('episodeModal');
    const episodeTitle = document.getElementById('episodeTitle');
    const episodeList = document.getElementById('episodeList');
    const closeEpisodeModal = document.getElementById('closeEpisodeModal');

    let currentServerId = '';
    let currentViewId = '';
    let stateDurationMs = 0;
    let seekDragging = false;
    let viewReqSerial = 0;
    let itemReqSerial = 0;
    let searchReqSerial = 0;

    const apiCache = new Map();
    const apiInflight = new Map();
    const apiLastRemoteAt = new Map();
    const posterMemoryCache = new Map();
    const posterQueue = [];
    const posterInFlight = new Set();
    const POSTER_MAX_CONCURRENCY = 3;
    const POSTER_MEM_MAX = 420;

    function setConnection(online, text) {
      connDot.classList.toggle('online', !!online);
      connDot.classList.toggle('offline', !online);
      if (text) connText.textContent = text;
    }

    function renderHint(target, text) {
      target.innerHTML = '';
      const hint = document.createElement('div');
      hint.className = 'hint';
      hint.textContent = text;
      target.appendChild(hint);
    }

    const posterObserver = ('IntersectionObserver' in window)
      ? new IntersectionObserver(entries => {
          entries.forEach(entry => {
            if (!entry.isIntersecting) return;
            enqueuePosterLoad(entry.target);
            posterObserver.unobserve(entry.target);
          });
        }, { root: null, rootMargin: '180px 0px', threshold: 0.01 })
      : null;

    function withToken(path) {
      const sep = path.indexOf('?') >= 0 ? '&' : '?';
      return path + sep + 'token=' + encodeURIComponent(token);
    }

    function withServer(path) {
      const sid = (currentServerId || '').trim();
      if (!sid) return path;
      const sep = path.indexOf('?') >= 0 ? '&' : '?';
      return path + sep + 'serverId=' + encodeURIComponent(sid);
    }

    function clearApiCache(prefix) {
      const p = prefix || '';
      Array.from(apiCache.keys()).forEach(key => {
        if (!p || key.indexOf(p) === 0) apiCache.delete(key);
      });
      Array.from(apiInflight.keys()).forEach(key => {
        if (!p || key.indexOf(p) === 0) apiInflight.delete(key);
      });
      if (!p || p.indexOf('/api/poster') === 0) {
        posterMemoryCache.clear();
      }
    }

    function endpointKey(path) {
      const i = path.indexOf('?');
      return i >= 0 ? path.substring(0, i) : path;
    }

    function apiCacheTtlMs(path) {
      if (path.indexOf('/api/catalog/servers') === 0) return 20000;
      if (path.indexOf('/api/catalog/views') === 0) return 20000;
      if (path.indexOf('/api/catalog/items') === 0) return 22000;
      if (path.indexOf('/api/catalog/episodes') === 0) return 22000;
      if (path.indexOf('/api/catalog/sources') === 0) return 12000;
      if (path.indexOf('/api/catalog/search') === 0) return 8000;
      return 0;
    }

    function apiMinGapMs(path) {
      if (path.indexOf('/api/catalog/') === 0) return 180;
      return 0;
    }

    async function waitForApiGap(path, minGapMs) {
      if (!(minGapMs > 0)) return;
      const key = endpointKey(path);
      const now = Date.now();
      const last = Number(apiLastRemoteAt.get(key) || 0);
      const wait = Math.max(0, minGapMs - (now - last));
      if (wait > 0) {
        await new Promise(resolve => setTimeout(resolve, wait));
      }
      apiLastRemoteAt.set(key, Date.now());
    }

    async function apiGetCached(path, opts) {
      const options = opts || {};
      const ttlMs = (typeof options.ttlMs === 'number') ? Math.max(0, options.ttlMs) : apiCacheTtlMs(path);
      const minGapMs = (typeof options.minGapMs === 'number') ? Math.max(0, options.minGapMs) : apiMinGapMs(path);
      const force = options.force === true;
      const key = path;
      const now = Date.now();

      if (!force) {
        const cached = apiCache.get(key);
        if (cached && cached.expiresAt > now) return cached.data;
      }
      if (!force && apiInflight.has(key)) {
        return apiInflight.get(key);
      }

      const task = (async () => {
        await waitForApiGap(path, minGapMs);
        const res = await fetch(withToken(path), { cache: 'no-store' });
        if (!res.ok) throw new Error('HTTP ' + res.status);
        const body = await res.json();
        if (ttlMs > 0) {
          apiCache.set(key, { data: body, expiresAt: Date.now() + ttlMs });
        } else {
          apiCache.delete(key);
        }
        return body;
      })();

      if (!force) apiInflight.set(key, task);
      try {
        return await task;
      } finally {
        if (apiInflight.get(key) === task) apiInflight.delete(key);
      }
    }

    async function apiPostJson(path, payload) {
      const res = await fetch(withToken(path), {
        method: 'POST',
        cache: 'no-store',
        headers: { 'Content-Type': 'application/json' },
        body: JSON.stringify(payload || {}),
      });
      const body = await res.json().catch(() => ({}));
      if (!res.ok) {
        const err = new Error((body && (body.message || body.error)) || ('HTTP ' + res.status));
        err.body = body;
        throw err;
      }
      return body;
    }

    function posterKeyForItem(item) {
      return (currentServerId || '-') + '|' + (item.id || '-') + '|' + (item.imageTag || '-');
    }

    function posterUrlForItem(item) {
      return withToken(withServer('/api/poster?itemId=' + encodeURIComponent(item.id) + (item.imageTag ? '&tag=' + encodeURIComponent(item.imageTag) : '')));
    }

    function putPosterMemory(key, url) {
      if (!key || !url) return;
      posterMemoryCache.set(key, url);
      while (posterMemoryCache.size > POSTER_MEM_MAX) {
        const first = posterMemoryCache.keys().next();
        if (first && !first.done) {
          posterMemoryCache.delete(first.value);
        } else {
          break;
        }
      }
    }

    function schedulePosterLoad(img, item) {
      if (!img || !item || !item.id) return;
      const key = posterKeyForItem(item);
      const cached = posterMemoryCache.get(key);
      if (cached) {
        img.src = cached;
        img.dataset.posterLoaded = '1';
        return;
      }
      img.dataset.posterKey = key;
      img.dataset.posterUrl = posterUrlForItem(item);
      if (posterObserver) {
        posterObserver.observe(img);
      } else {
        enqueuePosterLoad(img);
      }
    }

    function enqueuePosterLoad(img) {
      if (!img || img.dataset.posterQueued === '1' || img.dataset.posterLoaded === '1') return;
      img.dataset.posterQueued = '1';
      posterQueue.push(img);
      pumpPosterQueue();
    }

    function pumpPosterQueue() {
      while (posterInFlight.size < POSTER_MAX_CONCURRENCY && posterQueue.length > 0) {
        const img = posterQueue.shift();
        if (!img || !img.isConnected) continue;
        const url = img.dataset.posterUrl || '';
        if (!url) continue;
        img.dataset.posterQueued = '0';
        posterInFlight.add(img);
        const key = img.dataset.posterKey || '';
        const probe = new Image();
        probe.onload = () => {
          posterInFlight.delete(img);
          if (img.isConnected) {
            img.src = url;
            img.dataset.posterLoaded = '1';
          }
          putPosterMemory(key, url);
          pumpPosterQueue();
        };
        probe.onerror = () => {
          posterInFlight.delete(img);
          if (img.isConnected) img.style.display = 'none';
          pumpPosterQueue();
        };
        probe.src = url;
      }
    }

    function showTab(tab) {
      const isRemote = tab === 'remote';
      const isBrowse = tab === 'browse';
      const isSearch = tab === 'search';

      panelRemote.classList.toggle('hidden', !isRemote);
      panelBrowse.classList.toggle('hidden', !isBrowse);
      panelSearch.classList.toggle('hidden', !isSearch);
      tabRemote.classList.toggle('active', isRemote);
      tabBrowse.classList.toggle('active', isBrowse);
      tabSearch.classList.toggle('active', isSearch);
      tabRemote.setAttribute('aria-selected', isRemote ? 'true' : 'false');
      tabBrowse.setAttribute('aria-selected', isBrowse ? 'true' : 'false');
      tabSearch.setAttribute('aria-selected', isSearch ? 'true' : 'false');

      try { localStorage.setItem(TAB_STORAGE_KEY, tab); } catch (_e) {}
      if (isBrowse && viewList.children.length === 0) loadViews({ force: false });
      if (isSearch) searchInput.focus({ preventScroll: true });
    }

    tabRemote.addEventListener('click', () => showTab('remote'));
    tabBrowse.addEventListener('click', () => showTab('browse'));
    tabSearch.addEventListener('click', () => showTab('search'));

    function fmt(ms) {
      const s = Math.max(0, Math.floor((Number(ms) || 0) / 1000));
      const h = Math.floor(s / 3600);
      const m = Math.floor((s % 3600) / 60);
      const sec = s % 60;
      if (h > 0) return h + ':' + String(m).padStart(2, '0') + ':' + String(sec).padStart(2, '0');
      return m + ':' + String(sec).padStart(2, '0');
    }

    async function send(type, arg, arg2, arg3) {
      msg.textContent = '发送中: ' + type;
      try {
        const payload = { type: type };
        if (arg) payload.arg = arg;
        if (arg2) payload.arg2 = arg2;
        if (arg3) payload.arg3 = arg3;
        const res = await fetch(withToken('/api/command'), {
          method: 'POST',
          headers: { 'Content-Type': 'application/json' },
          body: JSON.stringify(payload),
        });
        if (!res.ok) {
          msg.textContent = '发送失败 (' + res.status + ')';
          return false;
        }
        msg.textContent = '已发送: ' + type;
        lastCmdMini.textContent = '最近指令: ' + type;
        return true;
      } catch (_e) {
        msg.textContent = '发送失败: 网络错误';
        return false;
      }
    }

    async function sendSeekMs(ms) {
      let safe = Math.max(0, Math.floor(Number(ms) || 0));
      if (stateDurationMs > 0) safe = Math.min(safe, stateDurationMs);
      return send('SEEK_TO_MS', String(safe));
    }

    function renderDanmakuSettings(body) {
      const data = body || {};
      const url = typeof data.interfaceUrl === 'string' ? data.interfaceUrl : '';
      const enabled = !!data.enabled;
      const visible = data.visible !== false;
      danmakuUrlInput.value = url;
      danmakuVisibleInput.checked = visible;
      danmakuState.textContent = enabled ? (visible ? '已启用并显示' : '已启用但隐藏') : (url ? '已保存未启用' : '未配置');
      if (data.message) {
        danmakuHint.textContent = data.message;
      } else if (url) {
        danmakuHint.textContent = '当前地址: ' + url;
      } else {
        danmakuHint.textContent = '支持 misaka / dandanplay 兼容接口，保存值保持原样，播放器请求时再兼容补全';
      }
    }

    function setDanmakuButtonsDisabled(disabled) {
      danmakuSaveBtn.disabled = !!disabled;
      danmakuSaveOnlyBtn.disabled = !!disabled;
      danmakuDisableBtn.disabled = !!disabled;
      danmakuUrlInput.disabled = !!disabled;
      danmakuVisibleInput.disabled = !!disabled;
    }

    async function loadDanmakuSettings() {
      try {
        const body = await fetch(withToken('/api/settings/danmaku'), { cache: 'no-store' }).then(async res => {
          const data = await res.json().catch(() => ({}));
          if (!res.ok) throw new Error((data && (data.message || data.error)) || ('HTTP ' + res.status));
          return data;
        });
        renderDanmakuSettings(body);
      } catch (_e) {
        danmakuState.textContent = '读取失败';
        danmakuHint.textContent = '弹幕源状态读取失败';
      }
    }

    async function saveDanmakuSettings(mode) {
      const interfaceUrl = (danmakuUrlInput.value || '').trim();
      const payload = {};
      if (mode !== 'disable' || interfaceUrl) payload.interfaceUrl = interfaceUrl;
      if (mode === 'enable') payload.enabled = true;
      if (mode === 'save') payload.enabled = false;
      if (mode === 'disable') payload.enabled = false;
      payload.visible = !!danmakuVisibleInput.checked;

      msg.textContent = '保存弹幕源...';
      setDanmakuButtonsDisabled(true);
      try {
        const body = await apiPostJson('/api/settings/danmaku', payload);
        renderDanmakuSettings(body);
        msg.textContent = body.message || '弹幕源已保存';
      } catch (error) {
        const data = error && error.body ? error.body : null;
        danmakuState.textContent = '保存失败';
        danmakuHint.textContent = (data && (data.message || data.error)) || '弹幕源保存失败';
        msg.textContent = '弹幕源保存失败';
      } finally {
        setDanmakuButtonsDisabled(false);
      }
    }

    function parseSeekInputToMs(raw) {
      const s = (raw || '').trim();
      if (!s) return null;
      if (/^\d+(\.\d+)?$/.test(s)) {
        return Math.max(0, Math.round(parseFloat(s) * 1000));
      }
      if (/^\d+\s*ms$/i.test(s)) {
        const v = parseFloat(s.replace(/ms/ig, '').trim());
        if (!Number.isFinite(v)) return null;
        return Math.max(0, Math.round(v));
      }
      if (s.indexOf(':') >= 0) {
        const parts = s.split(':').map(p => p.trim());
        if (parts.some(p => !/^\d+$/.test(p))) return null;
        if (parts.length === 2) {
          const m = parseInt(parts[0], 10);
          const sec = parseInt(parts[1], 10);
          if (!Number.isFinite(m) || !Number.isFinite(sec)) return null;
          return Math.max(0, (m * 60 + sec) * 1000);
        }
        if (parts.length === 3) {
          const h = parseInt(parts[0], 10);
          const m = parseInt(parts[1], 10);
          const sec = parseInt(parts[2], 10);
          if (!Number.isFinite(h) || !Number.isFinite(m) || !Number.isFinite(sec)) return null;
          return Math.max(0, (h * 3600 + m * 60 + sec) * 1000);
        }
      }
      return null;
    }

    function bindHold(btn, type) {
      if (!btn) return;
      let timer = null;
      let pulse = null;
      let holding = false;
      const fire = () => send(type);
      const stop = () => {
        if (timer) { clearTimeout(timer); timer = null; }
        if (pulse) { clearInterval(pulse); pulse = null; }
        holding = false;
      };
      const start = e => {
        if (e) {
          e.preventDefault();
          e.stopPropagation();
        }
        if (holding) return;
        holding = true;
        fire();
        timer = setTimeout(() => { pulse = setInterval(fire, 130); }, 280);
      };
      btn.addEventListener('pointerdown', start);
      btn.addEventListener('touchstart', start, { passive: false });
      btn.addEventListener('mousedown', start);
      ['pointerup', 'pointercancel', 'pointerleave', 'touchend', 'touchcancel', 'mouseup', 'mouseleave']
        .forEach(ev => btn.addEventListener(ev, stop));
      btn.addEventListener('click', e => {
        e.preventDefault();
        e.stopPropagation();
      });
    }

    function bindClick(id, type) {
      const el = document.getElementById(id);
      if (!el) return;
      let lastFiredAt = 0;
      const fire = e => {
        if (e) {
          e.preventDefault();
          e.stopPropagation();
        }
        const now = Date.now();
        if (now - lastFiredAt < 220) return;
        lastFiredAt = now;
        send(type);
      };
      el.addEventListener('click', fire);
      el.addEventListener('pointerup', fire);
      el.addEventListener('touchend', fire, { passive: false });
    }

    function renderItems(target, items) {
      target.innerHTML = '';
      if (!items || items.length === 0) {
        renderHint(target, '没有结果');
        return;
      }
      let rendered = 0;
      items.forEach(item => {
        const card = document.createElement('div');
        card.className = 'item';

        const cover = document.createElement('img');
        cover.className = 'cover';
        cover.alt = item.name || '';
        cover.loading = 'lazy';
        cover.onerror = function () { cover.style.display = 'none'; };

        const body = document.createElement('div');
        body.className = 'item-main';
        const title = document.createElement('div');
        title.className = 'title';
        title.textContent = item.name || '(未命名)';
        const meta = document.createElement('div');
        meta.className = 'meta';
        const tags = [];
        if (item.type) tags.push(item.type);
        if (item.productionYear) tags.push(String(item.productionYear));
        if (item.episodeLabel) tags.push(item.episodeLabel);
        meta.textContent = tags.join(' · ');

        const actions = document.createElement('div');
        actions.className = 'actions';

        const itemType = (item.type || '').toLowerCase();
        const isSeries = itemType === 'series';
        if (itemType === 'season') return;

        if (item.isFolder) {
          if (!isSeries) return;

          const details = document.createElement('button');
          details.textContent = '详情';
          details.onclick = () => send('OPEN_DETAILS', item.id, null, currentServerId);
          actions.appendChild(details);

          const pick = document.createElement('button');
          pick.className = 'btn-primary';
          pick.textContent = '选集播放';
          pick.onclick = () => openEpisodes(item.id, item.name || '选集');
          actions.appendChild(pick);
        } else {
          const details = document.createElement('button');
          details.textContent = '详情';
          details.onclick = () => send('OPEN_DETAILS', item.id, null, currentServerId);
          actions.appendChild(details);

          if (item.playable) {
            const play = document.createElement('button');
            play.className = 'btn-primary';
            play.textContent = '播放';
            play.onclick = () => send('PLAY_ITEM', item.id, null, currentServerId);
            actions.appendChild(play);

            const slice = document.createElement('button');
            slice.textContent = '切片';
            slice.onclick = () => openSources(item.id);
            actions.appendChild(slice);
          }
        }

        body.appendChild(title);
        body.appendChild(meta);
        body.appendChild(actions);
        card.appendChild(cover);
        card.appendChild(body);
        target.appendChild(card);
        schedulePosterLoad(cover, item);
        rendered += 1;
      });
      if (rendered === 0) {
        renderHint(target, '没有可展示媒体');
      }
    }

    async function loadServers(opts) {
      const force = !!(opts && opts.force);
      try {
        const body = await apiGetCached('/api/catalog/servers', { force: force, ttlMs: 20000, minGapMs: 220 });
        const items = (body && body.items) ? body.items : [];
        const activeServerId = (body && body.activeServerId) ? body.activeServerId : '';
        serverList.innerHTML = '';
        if (items.length === 0) {
          currentServerId = '';
          serverHint.textContent = '服务器: 未配置';
          renderHint(browseItems, '没有可用服务器');
          return;
        }

        const hasUsable = id => !!items.find(s => s.id === id && s.loggedIn);
        const firstLoggedIn = (items.find(s => s.loggedIn) || null);
        if (!hasUsable(currentServerId)) {
          if (hasUsable(activeServerId)) currentServerId = activeServerId;
          else currentServerId = firstLoggedIn ? firstLoggedIn.id : (items[0].id || '');
        }

        items.forEach(s => {
          const chip = document.createElement('button');
          chip.className = 'chip' + (s.id === currentServerId ? ' active' : '');
          chip.textContent = s.loggedIn ? s.name : (s.name + '（未登录）');
          chip.onclick = async () => {
            currentServerId = s.id;
            currentViewId = '';
            clearApiCache('/api/poster');
            Array.from(serverList.children).forEach(c => c.classList.remove('active'));
            chip.classList.add('active');
            serverHint.textContent = '服务器: ' + (s.name || '-');
            if (!s.loggedIn) {
              viewList.innerHTML = '';
              renderHint(browseItems, '该服务器未登录，请先在电视端登录');
              return;
            }
            await loadViews({ force: false });
          };
          serverList.appendChild(chip);
        });

        const selected = items.find(s => s.id === currentServerId) || null;
        serverHint.textContent = '服务器: ' + (selected ? selected.name : '-');
      } catch (_e) {
        serverHint.textContent = '服务器: 加载失败';
        renderHint(browseItems, '服务器加载失败');
      }
    }

    async function loadViews(opts) {
      const force = !!(opts && opts.force);
      const reqSerial = ++viewReqSerial;
      if (serverList.children.length === 0) {
        await loadServers({ force: force });
      }
      if (!currentServerId) {
        renderHint(browseItems, '没有可用服务器');
        return;
      }
      msg.textContent = '加载媒体库...';
      try {
        const body = await apiGetCached(withServer('/api/catalog/views'), { force: force, ttlMs: 20000, minGapMs: 220 });
        if (reqSerial !== viewReqSerial) return;
        if (body && body.ok === false) {
          const err = body.error || '媒体库加载失败';
          renderHint(browseItems, err);
          viewList.innerHTML = '';
          return;
        }
        const items = (body && body.items) ? body.items : [];
        viewList.innerHTML = '';
        let firstChip = null;
        let selectedChip = null;
        items.forEach(v => {
          const chip = document.createElement('button');
          chip.className = 'chip';
          chip.textContent = v.name || '未命名';
          chip.onclick = async () => {
            currentViewId = v.id;
            Array.from(viewList.children).forEach(c => c.classList.remove('active'));
            chip.classList.add('active');
            await loadItems(currentViewId, { force: false });
          };
          if (!firstChip) firstChip = chip;
          if (v.id === currentViewId) selectedChip = chip;
          viewList.appendChild(chip);
        });
        if (items.length > 0) {
          const choose = selectedChip || firstChip;
          if (choose) choose.click();
        } else {
          renderHint(browseItems, '没有可用媒体库');
        }
      } catch (_e) {
        msg.textContent = '媒体库加载失败';
        renderHint(browseItems, '媒体库加载失败');
      }
    }

    async function loadItems(parentId, opts) {
      const force = !!(opts && opts.force);
      const reqSerial = ++itemReqSerial;
      renderHint(browseItems, '加载中...');
      try {
        const body =
          await apiGetCached(
            withServer('/api/catalog/items?parentId=' + encodeURIComponent(parentId || '')),
            { force: force, ttlMs: 22000, minGapMs: 200 },
          );
        if (reqSerial !== itemReqSerial) return;
        if (body && body.ok === false) {
          renderHint(browseItems, body.error || '媒体内容加载失败');
          return;
        }
        const items = (body && body.items) ? body.items : [];
        renderItems(browseItems, items);
      } catch (_e) {
        renderHint(browseItems, '媒体内容加载失败');
      }
    }

    async function searchMedia(opts) {
      const force = !!(opts && opts.force);
      const reqSerial = ++searchReqSerial;
      const q = (searchInput.value || '').trim();
      if (!q) {
        renderHint(searchItems, '请输入关键字');
        return;
      }
      renderHint(searchItems, '搜索中...');
      try {
        const body =
          await apiGetCached(
            withServer('/api/catalog/search?q=' + encodeURIComponent(q)),
            { force: force, ttlMs: 8000, minGapMs: 180 },
          );
        if (reqSerial !== searchReqSerial) return;
        if (body && body.ok === false) {
          renderHint(searchItems, body.error || '搜索失败');
          return;
        }
        const items = (body && body.items) ? body.items : [];
        renderItems(searchItems, items);
      } catch (_e) {
        renderHint(searchItems, '搜索失败');
      }
    }

    async function openSources(itemId) {
      sourceModal.classList.add('show');
      renderHint(sourceList, '加载片源中...');
      try {
        const body =
          await apiGetCached(
            withServer('/api/catalog/sources?itemId=' + encodeURIComponent(itemId)),
            { ttlMs: 12000, minGapMs: 180 },
          );
        if (body && body.ok === false) {
          renderHint(sourceList, body.error || '加载片源失败');
          return;
        }
        const items = (body && body.items) ? body.items : [];
        sourceList.innerHTML = '';
        if (items.length === 0) {
          renderHint(sourceList, '没有可选片源');
          return;
        }
        items.forEach(src => {
          const btn = document.createElement('button');
          btn.textContent = src.label || src.id;
          btn.onclick = async () => {
            await send('PLAY_ITEM_SOURCE', itemId, src.id, currentServerId);
            sourceModal.classList.remove('show');
          };
          sourceList.appendChild(btn);
        });
      } catch (_e) {
        renderHint(sourceList, '加载片源失败');
      }
    }

    async function openEpisodes(itemId, title) {
      episodeModal.classList.add('show');
      episodeTitle.textContent = title ? ('选择剧集 · ' + title) : '选择剧集';
      renderHint(episodeList, '加载剧集中...');
      try {
        const body =
          await apiGetCached(
            withServer('/api/catalog/episodes?itemId=' + encodeURIComponent(itemId)),
            { ttlMs: 22000, minGapMs: 180 },
          );
        if (body && body.ok === false) {
          renderHint(episodeList, body.error || '加载剧集失败');
          return;
        }
        const items = (body && body.items) ? body.items : [];
        episodeList.innerHTML = '';
        if (items.length === 0) {
          renderHint(episodeList, '没有可播放剧集');
          return;
        }
        items.forEach(ep => {
          const btn = document.createElement('button');
          const tags = [];
          if (ep.episodeLabel) tags.push(ep.episodeLabel);
          if (ep.productionYear) tags.push(String(ep.productionYear));
          const prefix = tags.length > 0 ? (tags.join(' · ') + ' · ') : '';
          btn.textContent = prefix + (ep.name || '未命名');
          btn.onclick = async () => {
            await send('PLAY_ITEM', ep.id, null, currentServerId);
            episodeModal.classList.remove('show');
          };
          episodeList.appendChild(btn);
        });
      } catch (_e) {
        renderHint(episodeList, '加载剧集失败');
      }
    }

    closeModal.addEventListener('click', () => sourceModal.classList.remove('show'));
    sourceModal.addEventListener('click', e => {
      if (e.target === sourceModal) sourceModal.classList.remove('show');
    });
    closeEpisodeModal.addEventListener('click', () => episodeModal.classList.remove('show'));
    episodeModal.addEventListener('click', e => {
      if (e.target === episodeModal) episodeModal.classList.remove('show');
    });

    bindHold(document.getElementById('up'), 'KEY_UP');
    bindHold(document.getElementById('down'), 'KEY_DOWN');
    bindHold(document.getElementById('left'), 'KEY_LEFT');
    bindHold(document.getElementById('right'), 'KEY_RIGHT');
    bindClick('ok', 'KEY_CENTER');
    bindClick('back', 'BACK');
    bindClick('home', 'HOME');
    bindClick('settings', 'OPEN_SETTINGS');
    bindClick('play', 'PLAY_PAUSE');
    bindClick('rewind', 'SEEK_BACK_10');
    bindClick('forward', 'SEEK_FORWARD_10');
    bindClick('showCtrl', 'SHOW_CONTROLS');
    bindClick('hideCtrl', 'HIDE_CONTROLS');
    bindClick('subtitle', 'OPEN_SUBTITLE');
    bindClick('audio', 'OPEN_AUDIO');
    bindClick('prevItem', 'PREV_ITEM');
    bindClick('nextItem', 'NEXT_ITEM');
    bindClick('volUp', 'VOLUME_UP');
    bindClick('volDown', 'VOLUME_DOWN');

    ['pointerdown', 'touchstart', 'mousedown'].forEach(ev => {
      seekRange.addEventListener(ev, () => { seekDragging = true; });
    });
    ['pointerup', 'touchend', 'mouseup', 'pointercancel', 'touchcancel', 'change'].forEach(ev => {
      seekRange.addEventListener(ev, () => { seekDragging = false; });
    });
    seekRange.addEventListener('input', () => {
      const duration = Math.max(0, Number(stateDurationMs) || 0);
      const ms = Math.max(0, Math.floor(Number(seekRange.value) || 0));
      if (duration > 0) {
        seekHint.textContent = '预览跳转: ' + fmt(ms) + ' / ' + fmt(duration);
      } else {
        seekHint.textContent = '预览跳转: ' + fmt(ms);
      }
    });
    seekRange.addEventListener('change', async () => {
      const ms = Math.max(0, Math.floor(Number(seekRange.value) || 0));
      await sendSeekMs(ms);
      seekHint.textContent = '已跳转到: ' + fmt(ms);
    });

    async function submitSeekInput() {
      const ms = parseSeekInputToMs(seekInputBox.value);
      if (ms == null) {
        seekHint.textContent = '时间格式错误，请输入 01:23:45 或 秒数';
        return;
      }
      await sendSeekMs(ms);
      seekHint.textContent = '已跳转到: ' + fmt(ms);
    }
    seekGoBtn.addEventListener('click', submitSeekInput);
    seekInputBox.addEventListener('keydown', e => {
      if (e.key === 'Enter') submitSeekInput();
    });

    document.getElementById('refreshViews').addEventListener('click', async () => {
      clearApiCache('/api/catalog/');
      clearApiCache('/api/poster');
      await loadServers({ force: true });
      await loadViews({ force: true });
    });
    danmakuSaveBtn.addEventListener('click', () => saveDanmakuSettings('enable'));
    danmakuSaveOnlyBtn.addEventListener('click', () => saveDanmakuSettings('save'));
    danmakuDisableBtn.addEventListener('click', () => saveDanmakuSettings('disable'));
    danmakuUrlInput.addEventListener('keydown', e => {
      if (e.key === 'Enter') saveDanmakuSettings('enable');
    });
    searchBtn.addEventListener('click', searchMedia);
    searchInput.addEventListener('keydown', e => { if (e.key === 'Enter') searchMedia(); });

    async function refreshState() {
      try {
        const res = await fetch(withToken('/api/state'), { cache: 'no-store' });
        if (!res.ok) {
          setConnection(false, '连接异常');
          msg.textContent = '状态同步失败 (' + res.status + ')';
          return;
        }
        const body = await res.json();
        const s = body && body.state ? body.state : null;
        if (!s) return;
        setConnection(true, '连接正常');
        routeLabel.textContent = s.routeLabel || '-';
        mediaTitle.textContent = s.mediaTitle || '-';
        playState.textContent = s.playerActive ? (s.isPlaying ? '播放中' : '已暂停') : '无播放';
        controls.textContent = s.controlsVisible ? '显示' : '隐藏';
        timeline.textContent = fmt(s.positionMs) + ' / ' + fmt(s.durationMs);
        lastCmd.textContent = s.lastCommand || '-';
        lastCmdMini.textContent = '最近指令: ' + (s.lastCommand || '-');
        bar.style.width = String(Math.max(0, Math.min(100, Number(s.progressPercent) || 0))) + '%';

        const duration = Math.max(0, Math.floor(Number(s.durationMs) || 0));
        const position = Math.max(0, Math.floor(Number(s.positionMs) || 0));
        stateDurationMs = duration;
        seekRange.disabled = !(s.playerActive && duration > 0);
        seekGoBtn.disabled = !s.playerActive;
        seekInputBox.disabled = !s.playerActive;
        if (!seekDragging) {
          seekRange.max = String(Math.max(1, duration > 0 ? duration : 1));
          seekRange.step = String(Math.max(1000, Math.floor((duration > 0 ? duration : 60000) / 500)));
          seekRange.value = String(Math.max(0, Math.min(duration > 0 ? duration : 1, position)));
          seekHint.textContent = '拖动进度条或输入时间';
        }
      } catch (_e) {
        setConnection(false, '连接中断');
        msg.textContent = '状态同步失败: 网络错误';
      }
    }

    const savedTab = (() => {
      try {
        const t = localStorage.getItem(TAB_STORAGE_KEY) || '';
        return t === 'browse' || t === 'search' ? t : 'remote';
      } catch (_e) {
        return 'remote';
      }
    })();

    showTab(savedTab);
    refreshState();
    setInterval(refreshState, 900);
    loadDanmakuSettings();
    loadServers({ force: false }).then(() => loadViews({ force: false }));
  </script>
</body>
</html>
""".trimIndent()
}
