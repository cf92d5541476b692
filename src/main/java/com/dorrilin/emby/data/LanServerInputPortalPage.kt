/*
 * Builds one self-contained HTML page, with its CSS and JavaScript inline, where a browser user
 * enters a server address, optional login, proxy choice and icon, and then tests, saves or sends
 * that draft back. The Kotlin side normalizes the optional seed draft, escapes each seeded value
 * into an input's value attribute, and embeds the token in the script. In the browser, the script
 * normalizes scheme, host, port and path when the host field loses focus and again before every
 * send. It also queries /api/icon/search for catalog icons and posts the same JSON draft shape to
 * /api/submit, /api/test or /api/save. Every request carries the embedded token in its query
 * string.
 */
package com.dorrilin.emby.data

/**
 * Returns the finished page as a single string. A null seed yields a form built from default
 * LanServerDraft values. In the script, icon searches run on button click, on catalog URL change,
 * on icon key blur, 220 ms after the last keystroke in the search box, and once at load if a
 * catalog URL is present. Each search takes a new iconSearchSeq number. A response or error whose
 * number is no longer the latest is dropped, so a slow earlier reply cannot overwrite newer
 * results.
 */
internal fun buildLanServerInputPortalPage(
    token: String,
    seedDraft: LanServerDraft?
): String {
    // The token is pasted inside a double-quoted JavaScript string literal, so double quotes are
    // removed to keep that literal from closing early; for example ab"c becomes abc. No other
    // character is changed. The script then passes the token through URLSearchParams for icon
    // search, but inserts it directly into the query string for submit, test and save.
    val safeToken = token.replace("\"", "")
    // Normalizing here means the form opens with trimmed, clamped values, so what the user sees
    // matches what the script later sends. Blank optional fields come back as null and render as
    // empty attributes through orEmpty.
    val draft = normalizeSeedDraft(seedDraft)
    // Any value other than a case-insensitive "https" falls back to "http", so exactly one option
    // gets the selected attribute. For example, "HTTPS" selects https, while "ftp" or "" selects
    // http.
    val selectedScheme = if (draft.scheme.equals("https", ignoreCase = true)) "https" else "http"
    return """
<!doctype html>
<html lang="zh-CN">
<head>
  <meta charset="utf-8" />
  <meta name="viewport" content="width=device-width, initial-scale=1" />
  <title>TVX Emby 添加服务器</title>
  <style>
    :root {
      --bg0:#070a0f;
      --bg1:#0f1622;
      --card:#101826;
      --line:#243244;
      --text:#e8f0ff;
      --sub:#a3b3c8;
      --primary:#4c8dff;
      --primary-strong:#296ef4;
      --success:#2fb674;
    }
    * { box-sizing:border-box; }
    html, body { height:100%; }
    body {
      margin:0;
      color:var(--text);
      background:
        radial-gradient(1200px 520px at 90% -80px, rgba(76,141,255,0.28), transparent 52%),
        radial-gradient(900px 440px at -140px 100%, rgba(47,182,116,0.18), transparent 54%),
        linear-gradient(180deg, var(--bg1), var(--bg0));
      font-family: "Noto Sans SC", "PingFang SC", "Microsoft YaHei", system-ui, -apple-system, Segoe UI, sans-serif;
      -webkit-font-smoothing: antialiased;
      text-rendering: optimizeLegibility;
    }
    .wrap { max-width: 840px; margin: 0 auto; padding: 28px 16px 36px; }
    .hero { margin-bottom: 14px; }
    .hero h1 { margin:0; font-size:24px; letter-spacing:.2px; }
    .hero p { margin:8px 0 0; color:var(--sub); font-size:14px; }
    .card {
      background: linear-gradient(180deg, rgba(255,255,255,.02), rgba(255,255,255,0)) , var(--card);
      border:1px solid var(--line);
      border-radius:18px;
      padding:16px;
      box-shadow: 0 12px 30px rgba(0,0,0,.22);
      backdrop-filter: blur(4px);
    }
    .row { margin-bottom: 13px; }
    .label {
      display:block;
      font-size:13px;
      font-weight:600;
      color:var(--sub);
      margin-bottom: 7px;
      letter-spacing:.2px;
    }
    input:not([type="checkbox"]), select {
      width:100%;
      min-height:46px;
      border-radius:12px;
      border:1px solid var(--line);
      background:#0a121c;
      color:var(--text);
      padding:11px 12px;
      font-size:15px;
      outline:none;
      transition:border-color .16s ease, box-shadow .16s ease, background .16s ease;
    }
    input:not([type="checkbox"]):focus, select:focus {
      border-color:rgba(76,141,255,.9);
      box-shadow:0 0 0 3px rgba(76,141,255,.2);
      background:#0d1521;
    }
    .grid2 {
      display:grid;
      grid-template-columns: 1fr 160px;
      gap: 12px;
    }
    .grid2 > .row { margin-bottom: 0; }
    .checkbox-row label {
      display:flex;
      align-items:center;
      gap:10px;
      margin:0;
      cursor:pointer;
      color:var(--text);
      font-size:14px;
    }
    .checkbox-row input[type="checkbox"] {
      width:18px;
      height:18px;
      margin:0;
      flex:0 0 auto;
      accent-color:var(--primary);
    }
    button:not(.icon-item) {
      width:100%;
      min-height:44px;
      border:1px solid transparent;
      border-radius:12px;
      padding:10px 14px;
      font-size:15px;
      font-weight:600;
      color:#fff;
      background: linear-gradient(180deg, var(--primary), var(--primary-strong));
      cursor:pointer;
      display:inline-flex;
      align-items:center;
      justify-content:center;
      transition:filter .16s ease, transform .16s ease, box-shadow .16s ease;
    }
    button:not(.icon-item):active { transform: translateY(1px); }
    button:not(.icon-item):hover { filter: brightness(1.06); }
    .actions {
      display:grid;
      grid-template-columns: repeat(2, minmax(0, 1fr));
      gap: 10px;
      margin-top: 4px;
    }
    #submitBtn { margin-top: 10px; background: linear-gradient(180deg, #3ca3ff, #2a85e8); }
    .msg {
      margin-top: 12px;
      padding:10px 12px;
      border-radius:12px;
      border:1px solid rgba(163,179,200,.24);
      background: rgba(7,11,17,.55);
      color:#d5e2f5;
      font-size: 14px;
      min-height: 40px;
      display:flex;
      align-items:center;
    }
    .hint { margin-top: 8px; font-size: 13px; color:var(--sub); }
    .icon-zone {
      border:1px solid var(--line);
      border-radius:14px;
      background: rgba(9,16,26,.68);
      padding:10px;
    }
    .icon-toolbar {
      display:grid;
      grid-template-columns: 1fr 112px;
      gap: 10px;
      align-items:center;
    }
    .icon-toolbar button:not(.icon-item) {
      min-height:46px;
      background: linear-gradient(180deg, #3f7eea, #2d63ca);
    }
    .icon-preview {
      display:flex;
      gap:10px;
      align-items:center;
      margin-top: 10px;
      padding:10px;
      border-radius:12px;
      background:#0b141f;
      border:1px solid var(--line);
    }
    .icon-preview > div:last-child { min-width:0; }
    .icon-avatar {
      width:46px;
      height:46px;
      border-radius:10px;
      display:flex;
      align-items:center;
      justify-content:center;
      background:#111d2c;
      border:1px solid #2f445d;
      overflow:hidden;
      color:#e6edf3;
      font-weight:700;
      font-size:14px;
      flex-shrink:0;
    }
    .icon-avatar img { width:100%; height:100%; object-fit:cover; display:block; }
    .icon-preview-name { font-size:14px; color:#e6edf3; word-break:break-all; }
    .icon-scroll {
      margin-top: 10px;
      max-height: 288px;
      overflow-y: auto;
      overflow-x: hidden;
      overscroll-behavior: contain;
      -webkit-overflow-scrolling: touch;
      touch-action: pan-y;
      padding-right: 2px;
    }
    .icon-grid {
      display:grid;
      grid-template-columns: repeat(auto-fill, minmax(96px, 1fr));
      gap:9px;
    }
    .icon-item {
      width:100%;
      border:1px solid var(--line);
      border-radius:12px;
      padding:9px 7px;
      background:#101a28;
      color:#e6edf3;
      cursor:pointer;
      display:flex;
      flex-direction:column;
      align-items:center;
      justify-content:flex-start;
      min-height: 108px;
      touch-action: pan-y;
    }
    .icon-item.selected {
      border-color:#4a8cff;
      box-shadow: inset 0 0 0 1px rgba(74,140,255,.5);
      background:#13233a;
    }
    .icon-item .icon-avatar { margin: 0 auto; width:44px; height:44px; border-radius:10px; }
    .icon-item-name {
      margin-top:7px;
      font-size:11px;
      text-align:center;
      line-height:1.3;
      max-height: 2.6em;
      overflow:hidden;
      text-overflow:ellipsis;
      word-break:break-all;
      color:#c8d8ef;
    }
    @media (max-width: 760px) {
      .wrap { padding: 18px 12px 26px; }
      .card { padding: 12px; border-radius:14px; }
      .grid2 { grid-template-columns: 1fr; }
      .icon-toolbar { grid-template-columns: 1fr; }
    }
  </style>
</head>
<body>
  <div class="wrap">
    <div class="hero">
      <h1>添加服务器</h1>
      <p>填写后可测试、保存或回填到电视。</p>
    </div>
    <div class="card">
      <div class="row"><label class="label">显示名称（可选）</label><input id="name" value="${escapeHtmlAttr(draft.displayName.orEmpty())}" placeholder="例如：客厅 Emby"></div>
      <div class="grid2">
        <div class="row"><label class="label">协议</label>
          <select id="scheme">
            <option value="http" ${if (selectedScheme == "http") "selected" else ""}>http</option>
            <option value="https" ${if (selectedScheme == "https") "selected" else ""}>https</option>
          </select>
        </div>
        <div class="row"><label class="label">端口</label><input id="port" type="number" value="${draft.port.coerceIn(1, 65535)}"></div>
      </div>
      <div class="row"><label class="label">服务器地址（域名或 IP）</label><input id="host" value="${escapeHtmlAttr(draft.host)}" placeholder="输入 IP 或域名"></div>
      <div class="row"><label class="label">路径</label><input id="path" value="${escapeHtmlAttr(ServerConfigTransfer.normalizePath(draft.path))}"></div>
      <div class="row"><label class="label">指定 IP（可选）</label><input id="overrideIp" value="${escapeHtmlAttr(draft.overrideIp.orEmpty())}" placeholder="输入目标 IP"></div>
      <div class="row"><label class="label">图标目录 URL（可选）</label><input id="iconCatalogUrl" value="${escapeHtmlAttr(draft.iconCatalogUrl.orEmpty())}" placeholder="https://example.com/icons.json"></div>
      <div class="row"><label class="label">图标标识（可选）</label><input id="iconKey" value="${escapeHtmlAttr(draft.iconKey.orEmpty())}" placeholder="输入名称后可搜索"></div>
      <div class="row checkbox-row"><label><input id="bypassProxy" type="checkbox" ${if (draft.bypassProxy) "checked" else ""}> 绕过全局代理</label></div>
      <div class="row">
        <label class="label">图标</label>
        <div class="icon-zone">
          <div class="icon-toolbar">
            <input id="iconSearch" placeholder="输入图标名，支持模糊搜索">
            <button id="iconSearchBtn" type="button">搜索</button>
          </div>
          <div id="iconPreview" class="icon-preview" style="display:none;">
            <div id="iconPreviewAvatar" class="icon-avatar"></div>
            <div>
              <div id="iconPreviewName" class="icon-preview-name"></div>
              <div id="iconPreviewMeta" class="hint"></div>
            </div>
          </div>
          <div id="iconSearchMsg" class="hint"></div>
          <div class="icon-scroll">
            <div id="iconResults" class="icon-grid"></div>
          </div>
        </div>
      </div>
      <div class="row"><label class="label">账号（可选）</label><input id="username" value="${escapeHtmlAttr(draft.username.orEmpty())}" placeholder="保存后可直接登录"></div>
      <div class="row"><label class="label">密码（可选）</label><input id="password" type="password" value="${escapeHtmlAttr(draft.password.orEmpty())}" placeholder="留空则不保存"></div>
      <div class="actions">
        <button id="testBtn" type="button">测试连接</button>
        <button id="saveBtn" type="button">保存服务器</button>
      </div>
      <button id="submitBtn" type="button">回填电视表单</button>
      <div id="msg" class="msg"></div>
    </div>
  </div>
  <script>
    const token = "${safeToken}";
    const msg = document.getElementById('msg');
    const schemeInput = document.getElementById('scheme');
    const hostInput = document.getElementById('host');
    const portInput = document.getElementById('port');
    const pathInput = document.getElementById('path');
    const iconCatalogUrlInput = document.getElementById('iconCatalogUrl');
    const iconKeyInput = document.getElementById('iconKey');
    const iconSearchInput = document.getElementById('iconSearch');
    const iconSearchBtn = document.getElementById('iconSearchBtn');
    const iconSearchMsg = document.getElementById('iconSearchMsg');
    const iconResults = document.getElementById('iconResults');
    const iconPreview = document.getElementById('iconPreview');
    const iconPreviewAvatar = document.getElementById('iconPreviewAvatar');
    const iconPreviewName = document.getElementById('iconPreviewName');
    const iconPreviewMeta = document.getElementById('iconPreviewMeta');
    let iconSearchSeq = 0;
    let iconSearchTimer = null;

    const safeText = (v) => (v || '').trim();
    const normalizeText = (v) => safeText(v).toLowerCase().replace(/[^a-z0-9]+/g, '');
    const looksHttp = (v) => {
      const t = safeText(v).toLowerCase();
      return t.startsWith('http://') || t.startsWith('https://');
    };
    const formatIconSearchError = (rawError) => {
      const err = safeText(rawError);
      if (err === 'catalog_url_locked') return '手机端不能临时切换图标目录，请先回填或保存到电视';
      if (err === 'missing_or_invalid_catalog_url') return '请先在电视端填写有效的图标目录 URL';
      return err;
    };
    const normalizeScheme = (v) => (safeText(v).toLowerCase() === 'https' ? 'https' : 'http');
    const normalizePath = (v) => {
      const text = safeText(v);
      if (!text) return '/emby';
      const withSlash = text.startsWith('/') ? text : '/' + text;
      const normalized = withSlash.replace(/\/+$/, '');
      return normalized || '/emby';
    };
    const isProbablyIpAddress = (v) => {
      const text = safeText(v).replace(/^\[/, '').replace(/\]$/, '');
      if (!text) return false;
      if (text.includes(':')) return true;
      return /^[0-9.]+$/.test(text);
    };
    const defaultPortForAddress = (host, scheme) => {
      const normalizedScheme = normalizeScheme(scheme);
      const text = safeText(host).replace(/^\[/, '').replace(/\]$/, '');
      if (!text) return normalizedScheme === 'https' ? '8920' : '8096';
      if (isProbablyIpAddress(text)) {
        return normalizedScheme === 'https' ? '8920' : '8096';
      }
      return normalizedScheme === 'https' ? '443' : '80';
    };
    const isAutoManagedPort = (v) => {
      const text = safeText(v);
      return !text || text === '80' || text === '443' || text === '8096' || text === '8920';
    };
    const shouldAutoFillMissingPort = (v) => {
      const text = safeText(v);
      if (!text) return true;
      const port = Number(text);
      return !Number.isInteger(port) || port < 1 || port > 65535;
    };
    const hasExplicitHttpScheme = (v) => looksHttp(v);
    const extractAuthority = (v) => {
      const text = safeText(v);
      const withoutScheme = text.includes('://') ? text.split('://').slice(1).join('://') : text;
      return withoutScheme.split(/[/?#]/, 1)[0] || '';
    };
    const hasExplicitPort = (v) => {
      const authority = extractAuthority(v);
      if (!authority) return false;
      if (authority.startsWith('[')) {
        const closeBracket = authority.indexOf(']');
        if (closeBracket < 0 || closeBracket + 2 >= authority.length) return false;
        if (authority[closeBracket + 1] !== ':') return false;
        return /^[0-9]+$/.test(authority.slice(closeBracket + 2));
      }
      if ((authority.match(/:/g) || []).length !== 1) return false;
      return /^[0-9]+$/.test(authority.split(':').pop() || '');
    };
    const needsStructuredAddressParse = (v) => {
      const text = safeText(v);
      return hasExplicitHttpScheme(text) || text.includes('/') || text.includes('?') || text.includes('#') || hasExplicitPort(text);
    };
    const parseAddressInput = (raw, currentScheme, currentPort, currentPath) => {
      const trimmed = safeText(raw);
      const normalizedScheme = normalizeScheme(currentScheme);
      const normalizedPath = normalizePath(currentPath);
      const normalizedPort = safeText(currentPort) || defaultPortForAddress(trimmed, normalizedScheme);
      if (!trimmed) {
        return {
          scheme: normalizedScheme,
          host: '',
          port: normalizedPort,
          path: normalizedPath,
        };
      }
      if (!needsStructuredAddressParse(trimmed)) {
        return {
          scheme: normalizedScheme,
          host: trimmed,
          port: shouldAutoFillMissingPort(currentPort) ? defaultPortForAddress(trimmed, normalizedScheme) : normalizedPort,
          path: normalizedPath,
        };
      }
      const candidate = hasExplicitHttpScheme(trimmed) ? trimmed : ('http://' + trimmed);
      let parsed = null;
      try {
        parsed = new URL(candidate);
      } catch (_) {
        parsed = null;
      }
      const parsedHost = parsed && safeText(parsed.hostname);
      if (!parsed || !parsedHost) {
        return {
          scheme: normalizedScheme,
          host: trimmed,
          port: normalizedPort,
          path: normalizedPath,
        };
      }
      const explicitScheme = hasExplicitHttpScheme(trimmed);
      const explicitPort = hasExplicitPort(trimmed);
      const nextScheme = explicitScheme ? normalizeScheme(parsed.protocol.replace(':', '')) : normalizedScheme;
      const recommendedPort = defaultPortForAddress(parsedHost, nextScheme);
      return {
        scheme: nextScheme,
        host: parsedHost,
        port:
          explicitPort
            ? (String(parsed.port) || (parsed.protocol === 'https:' ? '443' : '80'))
            : (
                explicitScheme
                  ? ((shouldAutoFillMissingPort(currentPort) || isAutoManagedPort(currentPort)) ? recommendedPort : normalizedPort)
                  : (shouldAutoFillMissingPort(currentPort) ? recommendedPort : normalizedPort)
              ),
        path: normalizePath(parsed.pathname),
      };
    };
    const applyParsedAddress = (parsed) => {
      schemeInput.value = parsed.scheme;
      hostInput.value = parsed.host;
      portInput.value = parsed.port;
      pathInput.value = parsed.path;
      return parsed;
    };
    const normalizeAddressFormState = () =>
      applyParsedAddress(parseAddressInput(hostInput.value, schemeInput.value, portInput.value, pathInput.value));

    function clearNode(node) {
      while (node.firstChild) node.removeChild(node.firstChild);
    }

    function createAvatar(item, fallbackText) {
      const avatar = document.createElement('div');
      avatar.className = 'icon-avatar';
      const url = safeText(item && (item.previewUrl || item.url));
      const emoji = safeText(item && item.emoji);
      if (url) {
        const img = document.createElement('img');
        img.loading = 'lazy';
        img.referrerPolicy = 'no-referrer';
        img.src = url;
        avatar.appendChild(img);
      } else if (emoji) {
        avatar.textContent = emoji;
      } else {
        const fallback = safeText(fallbackText || (item && item.name) || '?');
        avatar.textContent = fallback.slice(0, 2).toUpperCase();
      }
      return avatar;
    }

    function renderPreview(item) {
      const rawKey = safeText(iconKeyInput.value);
      if (!item && !rawKey) {
        iconPreview.style.display = 'none';
        return;
      }
      iconPreview.style.display = 'flex';
      clearNode(iconPreviewAvatar);

      const previewItem =
        item ||
        (looksHttp(rawKey)
          ? { name: rawKey, label: '不支持直接 URL 图标' }
          : { name: rawKey });
      iconPreviewAvatar.appendChild(createAvatar(previewItem, rawKey));
      iconPreviewName.textContent = safeText(previewItem.name || rawKey);
      iconPreviewMeta.textContent = safeText(previewItem.url || previewItem.label) || '已选择图标标识';
    }

    function renderResults(items) {
      clearNode(iconResults);
      const selectedKey = normalizeText(iconKeyInput.value);
      items.forEach((item) => {
        const btn = document.createElement('button');
        btn.type = 'button';
        btn.className = 'icon-item';
        if (normalizeText(item.name) === selectedKey) {
          btn.classList.add('selected');
        }
        btn.appendChild(createAvatar(item, item.name));
        const name = document.createElement('div');
        name.className = 'icon-item-name';
        name.textContent = safeText(item.name) || '(未命名)';
        btn.appendChild(name);
        btn.addEventListener('click', () => {
          iconKeyInput.value = safeText(item.name);
          renderPreview(item);
          renderResults(items);
        });
        iconResults.appendChild(btn);
      });
    }

    async function searchIcons(queryText) {
      const catalogUrl = safeText(iconCatalogUrlInput.value);
      if (!catalogUrl) {
        iconSearchMsg.textContent = '请先填写图标目录 URL';
        clearNode(iconResults);
        return;
      }
      const q = safeText(queryText);
      const seq = ++iconSearchSeq;
      iconSearchMsg.textContent = '搜索中…';
      try {
        const params = new URLSearchParams();
        params.set('token', token);
        params.set('catalogUrl', catalogUrl);
        params.set('q', q);
        params.set('limit', '72');
        const res = await fetch('/api/icon/search?' + params.toString(), { cache: 'no-store' });
        let payload = null;
        try {
          payload = await res.json();
        } catch (_) {
          payload = null;
        }
        if (seq !== iconSearchSeq) return;
        if (!res.ok || !payload || !payload.ok) {
          const err = formatIconSearchError(payload && payload.error) || ('HTTP ' + res.status);
          throw new Error(err);
        }
        const items = Array.isArray(payload.items) ? payload.items : [];
        renderResults(items);
        iconSearchMsg.textContent =
          items.length > 0
            ? ('共 ' + (payload.total || items.length) + ' 个，显示 ' + items.length + ' 个')
            : '未找到匹配图标';

        const iconKeyNorm = normalizeText(iconKeyInput.value);
        if (iconKeyNorm) {
          const selected = items.find((it) => normalizeText(it.name) === iconKeyNorm);
          if (selected) renderPreview(selected);
        }
      } catch (e) {
        if (seq !== iconSearchSeq) return;
        iconSearchMsg.textContent = '搜索失败: ' + (e && e.message ? e.message : e);
        clearNode(iconResults);
      }
    }

    iconSearchBtn.addEventListener('click', () => {
      const text = safeText(iconSearchInput.value || iconKeyInput.value);
      searchIcons(text);
    });
    iconSearchInput.addEventListener('input', () => {
      const text = safeText(iconSearchInput.value);
      if (iconSearchTimer) clearTimeout(iconSearchTimer);
      iconSearchTimer = setTimeout(() => searchIcons(text), 220);
    });
    iconCatalogUrlInput.addEventListener('change', () => {
      const text = safeText(iconSearchInput.value || iconKeyInput.value);
      searchIcons(text);
    });
    iconKeyInput.addEventListener('input', () => {
      renderPreview(null);
    });
    iconKeyInput.addEventListener('blur', () => {
      const key = safeText(iconKeyInput.value);
      if (!key) {
        iconPreview.style.display = 'none';
        return;
      }
      if (looksHttp(key)) {
        iconSearchMsg.textContent = '不支持直接使用 URL 作为图标，请使用目录里的图标标识';
        renderPreview({ name: key, label: '不支持直接 URL 图标' });
        return;
      }
      if (!safeText(iconSearchInput.value)) {
        iconSearchInput.value = key;
      }
      searchIcons(key);
    });

    const initialKey = safeText(iconKeyInput.value);
    if (initialKey) {
      renderPreview(looksHttp(initialKey) ? { name: initialKey, label: '不支持直接 URL 图标' } : { name: initialKey });
    }
    if (safeText(iconCatalogUrlInput.value)) {
      iconSearchInput.value = safeText(iconSearchInput.value || initialKey);
      searchIcons(iconSearchInput.value);
    }

    hostInput.addEventListener('blur', () => {
      normalizeAddressFormState();
    });
    schemeInput.addEventListener('change', () => {
      const currentHost = safeText(hostInput.value);
      const currentPort = safeText(portInput.value);
      if (isAutoManagedPort(currentPort)) {
        portInput.value = defaultPortForAddress(currentHost, schemeInput.value);
      }
      if (!safeText(pathInput.value)) {
        pathInput.value = '/emby';
      }
    });

    document.getElementById('submitBtn').addEventListener('click', async () => {
      const normalized = normalizeAddressFormState();
      const payload = {
        displayName: document.getElementById('name').value.trim() || null,
        scheme: normalized.scheme,
        host: normalized.host,
        port: Number(normalized.port || 0),
        path: normalized.path,
        overrideIp: document.getElementById('overrideIp').value.trim() || null,
        iconCatalogUrl: document.getElementById('iconCatalogUrl').value.trim() || null,
        iconKey: document.getElementById('iconKey').value.trim() || null,
        bypassProxy: !!document.getElementById('bypassProxy').checked,
        username: document.getElementById('username').value.trim() || null,
        password: document.getElementById('password').value || null
      };
      if (!payload.host || payload.port < 1 || payload.port > 65535) {
        msg.textContent = "请填写正确的地址和端口。";
        return;
      }
      msg.textContent = "提交中…";
      try {
        const res = await fetch(`/api/submit?token=${'$'}{token}`, {
          method: 'POST',
          headers: { 'Content-Type': 'application/json' },
          body: JSON.stringify(payload),
        });
        if (!res.ok) throw new Error(`HTTP ${'$'}{res.status}`);
        msg.textContent = "提交成功，请返回电视。";
      } catch (e) {
        msg.textContent = `提交失败: ${'$'}{e.message || e}`;
      }
    });

    async function postDraft(path, pendingText, okPrefix) {
      const normalized = normalizeAddressFormState();
      const payload = {
        displayName: document.getElementById('name').value.trim() || null,
        scheme: normalized.scheme,
        host: normalized.host,
        port: Number(normalized.port || 0),
        path: normalized.path,
        overrideIp: document.getElementById('overrideIp').value.trim() || null,
        iconCatalogUrl: document.getElementById('iconCatalogUrl').value.trim() || null,
        iconKey: document.getElementById('iconKey').value.trim() || null,
        bypassProxy: !!document.getElementById('bypassProxy').checked,
        username: document.getElementById('username').value.trim() || null,
        password: document.getElementById('password').value || null
      };
      if (!payload.host || payload.port < 1 || payload.port > 65535) {
        msg.textContent = "请填写正确的地址和端口。";
        return;
      }
      msg.textContent = pendingText;
      try {
        const res = await fetch(path + `?token=${'$'}{token}`, {
          method: 'POST',
          headers: { 'Content-Type': 'application/json' },
          body: JSON.stringify(payload),
        });
        let data = null;
        try { data = await res.json(); } catch (_) { data = null; }
        if (!res.ok || !data || !data.ok) {
          const err = safeText(data && data.message) || ('HTTP ' + res.status);
          throw new Error(err);
        }
        msg.textContent = okPrefix + (safeText(data.message) || "成功");
      } catch (e) {
        msg.textContent = `操作失败: ${'$'}{e.message || e}`;
      }
    }

    document.getElementById('testBtn').addEventListener('click', () => {
      postDraft('/api/test', '测试中…', '测试通过: ');
    });
    document.getElementById('saveBtn').addEventListener('click', () => {
      postDraft('/api/save', '保存中…', '已保存: ');
    });
  </script>
</body>
</html>
""".trimIndent()
}

// Trims and normalizes the seed so the form shows the same values it would submit.
private fun normalizeSeedDraft(seed: LanServerDraft?): LanServerDraft {
    // A null seed returns the defaults untouched. Only non-null seeds go through the trimming
    // below, although the page builder still clamps the port and normalizes the path when it
    // renders.
    val source = seed ?: return LanServerDraft()
    // Optional text fields that are blank after trimming become null, so the page shows an empty
    // field instead of spaces. The port is clamped, so 0 becomes 1 and 70000 becomes 65535. The
    // password is deliberately not trimmed, since spaces may be part of it; only null becomes an
    // empty string. bypassProxy is copied unchanged.
    return source.copy(
        displayName = source.displayName?.trim()?.takeIf { it.isNotBlank() },
        scheme = if (source.scheme.equals("https", ignoreCase = true)) "https" else "http",
        host = source.host.trim(),
        port = source.port.coerceIn(1, 65535),
        path = ServerConfigTransfer.normalizePath(source.path),
        overrideIp = source.overrideIp?.trim()?.takeIf { it.isNotBlank() },
        iconCatalogUrl = ServerIconCatalogRepository.normalizeCatalogUrlOrNull(source.iconCatalogUrl),
        iconKey = ServerIconCatalogRepository.normalizeIconKeyOrUrl(source.iconKey),
        bypassProxy = source.bypassProxy,
        username = source.username?.trim()?.takeIf { it.isNotBlank() },
        password = source.password.orEmpty()
    )
}

/**
 * Escapes the five characters that could end or alter a double-quoted attribute value or start
 * markup. For example, a"b&c<d becomes a&quot;b&amp;c&lt;d. All other characters, including
 * non-ASCII text, pass through unchanged.
 */
private fun escapeHtmlAttr(raw: String): String {
    // Returning early for an empty input skips allocating a builder. The result is the same as the
    // loop would give.
    if (raw.isEmpty()) return ""
    // The capacity of raw.length + 8 is only a starting guess, and the builder grows when more
    // entities are added. For example, a"b&c<d has length 6, so the starting capacity is 14. Its
    // escaped form, a&quot;b&amp;c&lt;d, is 19 characters long, so the builder grows once.
    return buildString(raw.length + 8) {
        // Each character is mapped once and never rescanned, so input that is already escaped gets
        // escaped again. For example, "&amp;" becomes "&amp;amp;", which the browser shows as the
        // original "&amp;" text.
        raw.forEach { ch ->
            when (ch) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(ch)
            }
        }
    }
}
