/*
 * The chat panel's logic. It sends "ready" once loaded, shows what the plug-in posts (sign-in
 * state, health, models, approval mode, the turns and a running turn's frames, approval and
 * question cards, the recovery notices, attachments, queued follow-ups, run steps) and sends the
 * person's clicks and typing back as panel messages through window.__ncSend.
 */
(function () {
  'use strict';

  var $ = function (id) { return document.getElementById(id); };
  var log = $('log'), input = $('input'), queueBox = $('queue'), chipsBox = $('chips');
  var st = { authed: false, approvalMode: 'ask', language: '' };
  var features = {};
  var running = false;
  var cur = null;            // the assistant block the running turn's frames go to
  var images = [], docs = []; // attachments riding along with the next send
  var queued = {};           // follow-up id -> {row, text}

  /** Sends one message to the plug-in. */
  function send(msg) {
    try {
      if (typeof window.__ncSend === 'function') window.__ncSend(JSON.stringify(msg));
    } catch (e) { console.error('send failed', e); }
  }

  function esc(s) {
    return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) {
      return { '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c];
    });
  }

  function el(tag, cls, text) {
    var e = document.createElement(tag);
    if (cls) e.className = cls;
    if (text != null) e.textContent = text;
    return e;
  }

  function button(label, cls, onClick) {
    var b = el('button', cls || '', label);
    b.type = 'button';
    b.addEventListener('click', onClick);
    return b;
  }

  function short(v, n) {
    var s = typeof v === 'string' ? v : JSON.stringify(v);
    s = s == null ? '' : s;
    return s.length > n ? s.slice(0, n) + '\u2026' : s;
  }

  /** Markdown enough for answers: fenced and inline code, links, bold, headings, bullets. */
  function md(src) {
    return String(src == null ? '' : src).split('```').map(function (part, i) {
      if (i % 2) {
        var nl = part.indexOf('\n');
        var lang = nl >= 0 ? part.slice(0, nl).trim() : '';
        var code = nl >= 0 ? part.slice(nl + 1) : part;
        return '<pre class="code">' + (lang ? '<div class="lang">' + esc(lang) + '</div>' : '') +
          '<code>' + esc(code.replace(/\n$/, '')) + '</code></pre>';
      }
      if (i) part = part.replace(/^\n/, '');
      return part.split(/`([^`\n]+)`/).map(function (t, j) {
        return j % 2 ? '<code>' + esc(t) + '</code>' : inline(t);
      }).join('');
    }).join('');
  }

  function inline(t) {
    var re = /\[([^\]\n]+)\]\(([^)\s]+)\)|\*\*([^*\n]+)\*\*|^(#{1,6}) (.*)$|^[*-] /gm;
    var out = '', last = 0, m;
    while ((m = re.exec(t))) {
      out += esc(t.slice(last, m.index));
      last = re.lastIndex;
      if (m[1] != null) {
        if (m[2].indexOf('/api/artifacts/') >= 0) {
          out += '<a href="#" class="doc" data-href="' + esc(m[2]) + '" data-name="' + esc(m[1]) +
            '" title="Save into the project and open">' + esc(m[1]) + '</a>';
        } else {
          out += '<a href="#" class="ext" title="' + esc(m[2]) + '">' + esc(m[1]) + '</a>';
        }
      } else if (m[3] != null) out += '<b>' + esc(m[3]) + '</b>';
      else if (m[4] != null) out += '<b class="h">' + esc(m[5]) + '</b>';
      else out += '\u2022 ';
    }
    return out + esc(t.slice(last));
  }

  // ---- the log -------------------------------------------------------------------------

  function nearBottom() { return log.scrollHeight - log.scrollTop - log.clientHeight < 80; }

  // The log keeps to its end when a banner or the attachments change its height.
  var atEnd = true;
  log.addEventListener('scroll', function () { atEnd = nearBottom(); });
  if (window.ResizeObserver) new ResizeObserver(function () { if (atEnd) log.scrollTop = log.scrollHeight; }).observe(log);

  function add(node) {
    var stick = nearBottom();
    log.appendChild(node);
    if (stick) log.scrollTop = log.scrollHeight;
    return node;
  }

  function row(cls, text) { return add(el('div', 'row ' + cls, text)); }
  function errorRow(text) { return row('error', text); }

  function userBubble(text, imgs, cls) {
    var b = el('div', 'turn user' + (cls ? ' ' + cls : ''));
    b.appendChild(el('div', 'text', text));
    (imgs || []).forEach(function (u) { var i = el('img', 'thumb'); i.src = u; b.appendChild(i); });
    return add(b);
  }

  /** An assistant block: thinking, tool rows, the answer and its steps. */
  function block() {
    var b = { el: el('div', 'turn assistant'), buf: '', runId: null, thoughts: 0 };
    b.think = el('details', 'think');
    b.think.hidden = true;
    b.sum = el('summary', '', 'Thinking');
    b.think.appendChild(b.sum);
    b.lines = el('div', 'lines');
    b.think.appendChild(b.lines);
    b.tools = el('div', 'tools');
    b.answer = el('div', 'answer');
    b.foot = el('div', 'foot');
    b.steps = el('div', 'steps');
    [b.think, b.tools, b.answer, b.foot, b.steps].forEach(function (n) { b.el.appendChild(n); });
    b.el._block = b;
    return b;
  }

  function turn() {
    if (!cur) { cur = block(); add(cur.el); }
    return cur;
  }

  function setRunId(b, id) {
    if (!id || b.runId) return;
    b.runId = id;
    b.el.setAttribute('data-run', id);
  }

  function stepsButton(b) {
    if (!b.runId || b.foot.querySelector('.stepsBtn')) return;
    b.foot.appendChild(button('Steps', 'link stepsBtn', function () {
      if (b.steps.childNodes.length) { b.steps.hidden = !b.steps.hidden; return; }
      b.steps.textContent = 'Loading steps\u2026';
      send({ type: 'runSteps', runIds: [b.runId] });
    }));
  }

  function finish(b) {
    if (!b) return;
    if (b.buf && !b.rendered) { b.answer.innerHTML = md(b.buf); b.rendered = true; }
    b.answer.classList.remove('streaming');
    stepsButton(b);
  }

  function thought(b, text, ms) {
    if (text == null || text === '') return;
    b.think.hidden = false;
    b.thoughts++;
    b.lines.appendChild(el('div', 'line', String(text) + (ms ? '  (' + (ms / 1000).toFixed(1) + ' s)' : '')));
    b.sum.textContent = 'Thinking \u00b7 ' + short(String(text).replace(/\s+/g, ' '), 90);
    if (nearBottom()) log.scrollTop = log.scrollHeight;
  }

  function clearLog() {
    log.textContent = '';
    cur = null;
    clearQueue();
  }

  // ---- frames of a running turn ----------------------------------------------------------

  function onEvent(kind, p) {
    var b;
    if ($('status').textContent === 'Sending\u2026') status('Working\u2026');
    switch (kind) {
      case 'meta':
        if (p && p.run_id) setRunId(turn(), p.run_id);
        break;
      case 'think':
        b = turn();
        if (typeof p === 'string') thought(b, p);
        else if (p) thought(b, p.thought || p.text, p.ms);
        break;
      case 'token':
        b = turn();
        b.buf += typeof p === 'string' ? p : (p && (p.text || p.token)) || '';
        b.rendered = false;
        b.answer.textContent = b.buf;
        b.answer.classList.add('streaming');
        if (nearBottom()) log.scrollTop = log.scrollHeight;
        break;
      case 'action':
        b = turn();
        (Array.isArray(p) ? p : [p]).forEach(function (c) {
          if (!c) return;
          b.tools.appendChild(el('div', 'tool call', '\u25b6 ' + (c.name || 'tool') + ' ' + short(c.arguments || {}, 200)));
        });
        break;
      case 'observe': {
        b = turn();
        var d = el('details', 'tool obs');
        var obs = p && p.observation;
        obs = typeof obs === 'string' ? obs : JSON.stringify(obs);
        d.appendChild(el('summary', '', '\u25c0 ' + ((p && p.tool) || 'tool') + ': ' + short((obs || '').replace(/\s+/g, ' '), 120)));
        d.appendChild(el('pre', '', obs || ''));
        b.tools.appendChild(d);
        break;
      }
      case 'final':
        b = turn();
        if (p) {
          setRunId(b, p.run_id || p.loop_run_id);
          if (!b.thoughts && Array.isArray(p.trace)) p.trace.forEach(function (t) { if (t) thought(b, t.thought, t.ms); });
          if (p.answer) b.buf = String(p.answer);
        }
        b.rendered = false;
        finish(b);
        break;
      case 'error':
        b = turn();
        b.tools.appendChild(el('div', 'error', ((p && p.error) || 'The run failed.') +
          (p && p.error_id ? ' (error id ' + p.error_id + ')' : '')));
        break;
      case 'followup':
        if (!p) break;
        unqueue(p.id, p.client_turn_id);
        userBubble(p.text, null, 'followup');
        // Frames after a follow-up read best below it; a block with answer text stays put.
        if (cur && !cur.buf) add(cur.el); else if (cur) { finish(cur); cur = null; }
        break;
      case 'notice':
        if (p && p.message) turn().tools.appendChild(el('div', 'notice', p.message));
        break;
      case 'model_busy':
        status(p && p.waiting ? 'The model is busy with other work \u2014 waiting (' + (p.waited_s || 0) + ' s)' : '');
        break;
      default: // kinds this page does not know are ignored
    }
  }

  // ---- cards ---------------------------------------------------------------------------

  /** A card joins the running turn's block (above its answer), else the end of the log. */
  function place(c) {
    if (!cur) return add(c);
    var stick = nearBottom();
    cur.tools.appendChild(c);
    if (stick) log.scrollTop = log.scrollHeight;
  }

  function card(kind, key, title) {
    var old = log.querySelector('.card[data-key="' + CSS.escape(kind + ':' + key) + '"]');
    if (old) old.remove();
    var c = el('div', 'card ' + kind);
    c.setAttribute('data-key', kind + ':' + key);
    c.appendChild(el('div', 'title', title));
    return c;
  }

  function settle(c, said) {
    c.classList.add('answered');
    c.querySelectorAll('button, input').forEach(function (x) { x.disabled = true; });
    c.appendChild(el('div', 'muted', said));
  }

  function approvalItems(a) {
    var keys = ['items', 'actions', 'approvals', 'calls', 'tools', 'requests'];
    for (var i = 0; i < keys.length; i++) {
      var v = a[keys[i]];
      if (Array.isArray(v) && v.length && v[0] && typeof v[0] === 'object') return v;
    }
    return [{ id: a.approval_id, name: a.action || a.title || a.tool || 'Approve this action', detail: a.message || a.description || a.summary || a.reason }];
  }

  function showApproval(a) {
    if (!a || typeof a !== 'object') return;
    var items = approvalItems(a);
    var c = card('approval', a.approval_id, a.title || (items.length > 1 && a.message) || 'Approval needed');
    var picks = items.map(function (it, n) {
      var id = String(it.id != null ? it.id : n);
      var r = el('div', 'item');
      r.appendChild(el('div', 'name', it.name || it.tool || it.action || it.title || id));
      var detail = it.detail || it.summary || it.description || it.reason || it.command || it.diff ||
        (it.arguments != null ? JSON.stringify(it.arguments, null, 2) : '');
      if (detail) r.appendChild(el('pre', '', short(detail, 4000)));
      var pick = { id: id, ok: true }, one = items.length === 1;
      var yes = button('Approve', one ? '' : 'small on', function () {
        if (one) return answer(true);
        pick.ok = true; yes.classList.add('on'); no.classList.remove('on');
      });
      var no = button('Decline', one ? 'secondary' : 'small', function () {
        if (one) return answer(false);
        pick.ok = false; no.classList.add('on'); yes.classList.remove('on');
      });
      var lab = el('label', 'always');
      pick.always = el('input');
      pick.always.type = 'checkbox';
      lab.appendChild(pick.always);
      lab.appendChild(document.createTextNode(' Always allow'));
      var bar = el('div', 'bar');
      [yes, no, lab].forEach(function (x) { bar.appendChild(x); });
      r.appendChild(bar);
      c.appendChild(r);
      return pick;
    });
    function answer(all) {
      var approvals = {}, always = [];
      picks.forEach(function (p) {
        var ok = all == null ? p.ok : all;
        approvals[p.id] = ok;
        if (ok && p.always.checked) always.push(p.id);
      });
      var msg = { type: 'approve', approvalId: a.approval_id, approvals: approvals, approvalMode: $('mode').value };
      if (always.length) msg.always = always;
      send(msg);
      var n = picks.filter(function (p) { return approvals[p.id]; }).length;
      settle(c, n === picks.length ? 'Approved.' : n ? 'Approved ' + n + ' of ' + picks.length + '.' : 'Declined.');
    }
    if (picks.length > 1) {
      var bar = el('div', 'bar');
      bar.appendChild(button('Send decisions', '', function () { answer(null); }));
      bar.appendChild(button('Approve all', 'secondary', function () { answer(true); }));
      bar.appendChild(button('Decline all', 'secondary', function () { answer(false); }));
      c.appendChild(bar);
    }
    place(c);
  }

  function showQuestion(q, error) {
    if (!q || typeof q !== 'object') return;
    var c = card('question', q.request_id + '/' + q.question_id, q.question || q.text || 'A question');
    if (error) c.appendChild(el('div', 'error', error));
    var multi = !!(q.multi || q.multiple || q.multi_select || q.allow_multiple);
    var choices = (q.choices || q.options || []).map(function (ch) {
      return typeof ch === 'object' && ch ? { label: String(ch.label || ch.value || ch.name || ''), desc: ch.description } : { label: String(ch) };
    });
    function answer(choice, other) {
      var msg = { type: 'answer', requestId: q.request_id, questionId: q.question_id, approvalMode: $('mode').value };
      if (other) msg.other = other; else msg.choice = choice;
      send(msg);
      settle(c, 'Answered: ' + (other || choice.join(', ')));
    }
    var boxes = [];
    var list = el('div', 'choices');
    choices.forEach(function (ch) {
      if (multi) {
        var lab = el('label', 'choice');
        var cb = el('input');
        cb.type = 'checkbox';
        cb.value = ch.label;
        boxes.push(cb);
        lab.appendChild(cb);
        lab.appendChild(document.createTextNode(' ' + ch.label + (ch.desc ? ' \u2014 ' + ch.desc : '')));
        list.appendChild(lab);
      } else {
        var b = button(ch.label, 'secondary choice', function () { answer([ch.label]); });
        if (ch.desc) b.title = ch.desc;
        list.appendChild(b);
      }
    });
    c.appendChild(list);
    if (multi) c.appendChild(button('Answer', '', function () {
      var picked = boxes.filter(function (x) { return x.checked; }).map(function (x) { return x.value; });
      if (picked.length) answer(picked);
    }));
    var other = el('input', 'other');
    other.placeholder = 'Or type your own answer\u2026';
    var go = button('Send', 'secondary', function () { if (other.value.trim()) answer(null, other.value.trim()); });
    other.addEventListener('keydown', function (e) { if (e.key === 'Enter') { e.preventDefault(); go.click(); } });
    var bar = el('div', 'bar');
    bar.appendChild(other);
    bar.appendChild(go);
    c.appendChild(bar);
    place(c);
  }

  function showResumeOffer(runId) {
    var c = card('resume', runId, 'This task stopped before it finished and can be resumed.');
    var bar = el('div', 'bar');
    bar.appendChild(button('Resume', '', function () { send({ type: 'resumeRun', runId: runId }); settle(c, 'Resuming\u2026'); }));
    c.appendChild(bar);
    add(c);
  }

  // ---- queued follow-ups -----------------------------------------------------------------

  function queueRow(id, turnId, text, read, held) {
    unqueue(id, null);
    var r = el('div', 'queued');
    r.appendChild(el('span', 'grow', 'Queued: ' + text));
    var q = { row: r, text: text, turnId: turnId };
    if (read) r.appendChild(el('span', 'muted', 'read'));
    else if (held) r.appendChild(el('span', 'muted', 'held'));
    else {
      q.btn = button('Withdraw', 'small secondary', function () { q.btn.disabled = true; send({ type: 'withdraw', id: id }); });
      r.appendChild(q.btn);
    }
    queued[id] = q;
    queueBox.appendChild(r);
  }

  function unqueue(id, turnId) {
    Object.keys(queued).forEach(function (k) {
      if (k === String(id) || (turnId && queued[k].turnId === turnId)) { queued[k].row.remove(); delete queued[k]; }
    });
  }

  function clearQueue() { queueBox.textContent = ''; queued = {}; }

  // ---- composer and attachments ------------------------------------------------------------

  function insertText(t) {
    if (!t) return;
    var s = input.selectionStart, e = input.selectionEnd, v = input.value;
    if (typeof s !== 'number') { input.value = v + t; } else {
      input.value = v.slice(0, s) + t + v.slice(e);
      input.selectionStart = input.selectionEnd = s + t.length;
    }
    input.focus();
  }

  function putBack(t) {
    if (!t) return;
    input.value = input.value ? input.value.replace(/\s+$/, '') + '\n' + t : t;
  }

  function chips() {
    chipsBox.textContent = '';
    images.forEach(function (u, i) {
      var c = el('span', 'chip');
      var im = el('img', 'thumb');
      im.src = u;
      c.appendChild(im);
      c.appendChild(button('\u00d7', 'x', function () { images.splice(i, 1); chips(); }));
      chipsBox.appendChild(c);
    });
    docs.forEach(function (d, i) {
      var c = el('span', 'chip', d.name + (d.chars ? ' (' + d.chars + ' chars)' : ''));
      var x = button('\u00d7', 'x', function () {
        docs.splice(i, 1);
        chips();
        send({ type: 'deleteDoc', sid: d.session_id, name: d.name, account: d.account });
      });
      x.title = 'Remove this document';
      c.appendChild(x);
      chipsBox.appendChild(c);
    });
  }

  function status(t) { $('status').textContent = t || ''; }

  function setRunning(on) {
    running = !!on;
    $('stop').hidden = !running;
    $('stop').disabled = false;
    $('stop').textContent = 'Stop';
    $('send').textContent = running ? 'Queue' : 'Send';
    input.placeholder = running ? 'Add a follow-up to the running task\u2026' : 'Ask anything. Enter sends, Shift+Enter for a new line.';
    if (!running) status('');
  }

  function doSend() {
    var text = input.value.trim();
    if (running) {
      if (!text) return;
      send({ type: 'inject', text: text });
      input.value = '';
      return;
    }
    if (!text && !images.length && !docs.length) return;
    var msg = { type: 'send', text: text, approvalMode: $('mode').value };
    if (images.length) msg.images = images.slice();
    if (docs.length) {
      msg.docs = docs.map(function (d) { return { name: d.name, session_id: d.session_id, text: d.text }; });
      msg.shown = (text ? text + '\n' : '') + docs.map(function (d) { return '[document: ' + d.name + ']'; }).join(' ');
    }
    if (cur) { finish(cur); cur = null; }
    userBubble(msg.shown || text, images);
    send(msg);
    input.value = '';
    images = [];
    docs = [];
    chips();
    status('Sending\u2026');
  }

  // ---- header --------------------------------------------------------------------------

  function showState(m) {
    st = m;
    $('backend').textContent = m.backend || '';
    $('signin').hidden = !!m.authed;
    $('mode').value = m.approvalMode === 'auto' ? 'auto' : 'ask';
    $('foot').textContent = (m.version ? 'v' + m.version : '') + (m.authed && m.role ? ' \u00b7 ' + m.role + (m.isAdmin ? ' (admin)' : '') : '');
    $('model').disabled = !m.authed;
    if (!m.authed) showHealth('unknown');
  }

  function showHealth(s) {
    var h = $('health');
    h.className = 'dot ' + (s === 'ok' ? 'ok' : s === 'offline' ? 'off' : '');
    h.title = 'Server health: ' + s;
  }

  function showModels(m) {
    var sel = $('model');
    sel.textContent = '';
    var def = el('option', '', 'Default' + (m.active ? ' (' + m.active + ')' : ''));
    def.value = '__default__';
    sel.appendChild(def);
    (m.models || []).forEach(function (x) {
      var name = typeof x === 'string' ? x : x && x.name;
      if (!name) return;
      var o = el('option', '', name);
      o.value = name;
      sel.appendChild(o);
    });
    sel.value = m.selected || '__default__';
    if (sel.value !== (m.selected || '__default__')) sel.value = '__default__';
  }

  function showActivity(m) {
    var box = $('activityBox');
    box.textContent = '';
    var names = (m.models || []).map(function (x) { return typeof x === 'string' ? x : (x && (x.name || x.model)) || short(x, 60); });
    var parts = [m.processing == null ? 'Model activity unknown' : m.processing ? 'The model is working' : 'The model is idle'];
    if (m.attributable != null) parts.push('yours: ' + short(m.attributable, 80));
    if (m.others != null) parts.push('others: ' + short(m.others, 80));
    if (names.length) parts.push('models: ' + names.join(', '));
    box.appendChild(el('span', 'grow', parts.join(' \u00b7 ')));
    box.appendChild(button('\u00d7', 'x', function () { box.hidden = true; }));
    box.hidden = false;
  }

  function banner(on, text) {
    $('banner').hidden = !on;
    $('banner').textContent = on ? text : '';
  }

  function showSteps(runs) {
    (runs || []).forEach(function (r) {
      var node = log.querySelector('.turn[data-run="' + CSS.escape(String(r.runId)) + '"]');
      if (!node) return;
      var box = node._block.steps;
      box.textContent = '';
      box.hidden = false;
      (Array.isArray(r.steps) ? r.steps : []).forEach(function (s, i) {
        var t = typeof s === 'string' ? s : s ? (s.kind || s.type || s.tool || s.name || 'step') + ': ' +
          short(s.thought || s.text || s.summary || s.result || s.observation || s.action || s.arguments || s, 300) : '';
        box.appendChild(el('div', 'step', (i + 1) + '. ' + t));
      });
      if (!box.childNodes.length) box.appendChild(el('div', 'step muted', 'No steps were recorded.'));
      if (r.stop_reason) box.appendChild(el('div', 'step muted', 'Stopped because: ' + r.stop_reason));
    });
  }

  // ---- messages from the plug-in -------------------------------------------------------------

  var handlers = {
    state: showState,
    health: function (m) { showHealth(m.status || 'unknown'); },
    models: showModels,
    features: function (m) { features = m.features || {}; },
    restore: function (m) {
      clearLog();
      (m.turns || []).forEach(function (t) {
        if (t.role === 'user') userBubble(t.text);
        else if (t.role === 'assistant') {
          var b = block();
          setRunId(b, t.run_id);
          b.buf = t.text || '';
          finish(b);
          add(b.el);
        } else row('notice', t.text);
      });
      log.scrollTop = log.scrollHeight;
    },
    clear: function (m) {
      clearLog();
      banner(false);
      if (m.accountChanged) {
        docs = [];
        chips();
        row('notice', 'The account signed in here changed; its conversations are shown from now on.');
      }
    },
    running: function (m) { setRunning(m.value); },
    done: function () { finish(cur); cur = null; clearQueue(); setRunning(false); },
    event: function (m) { onEvent(m.kind, m.payload); },
    pending: function (m) { showApproval(m.approval); },
    question: function (m) { showQuestion(m.question, m.error); },
    resumeOffer: function (m) { showResumeOffer(m.runId); },
    awaiting: function (m) { status(m.on ? 'Waiting for your decision in the IDE' + (m.tool ? ' (' + m.tool + ')' : '') + '\u2026' : ''); },
    beat: function () { if (running) status('Tools are still running on this machine\u2026'); },
    reconnecting: function (m) { banner(!!m.value, 'Reconnecting to the server\u2026'); },
    serverWait: function (m) { banner(!!m.on, m.text || 'Waiting for the server\u2026'); },
    taskGone: function (m) { banner(false); errorRow(m.text || 'The task is gone.'); },
    endedUnexpectedly: function (m) {
      banner(false);
      errorRow('The task ended unexpectedly' + (m.errorId ? ' (error id ' + m.errorId + ')' : '') + '.');
    },
    interruptedByRestart: function () { row('notice', 'This task was interrupted when the IDE restarted.'); },
    error: function (m) { status(''); errorRow(m.message || 'Something went wrong.'); },
    notice: function (m) { if (m.busy) status(m.text); else row('notice', m.text); },
    injected: function (m) {
      if (!m.ok) { putBack(m.text); errorRow('The follow-up could not be added to the running task; it is back in the box below.'); }
      else if (m.id != null) queueRow(m.id, m.turnId, m.text, false, false);
      else userBubble(m.text, null, 'followup');
    },
    withdrawn: function (m) {
      var q = queued[m.id];
      if (m.withdrawn === true) { if (q) putBack(q.text); unqueue(m.id, null); }
      else if (m.withdrawn === false) { if (q) queueRow(m.id, q.turnId, q.text, true, false); }
      else { if (q && q.btn) q.btn.disabled = false; errorRow('The follow-up could not be withdrawn.'); }
    },
    followRows: function (m) {
      clearQueue();
      (m.rows || []).forEach(function (r) { queueRow(r.id, r.turnId, r.text, r.read === true, !!m.held); });
    },
    handBack: function (m) { (m.texts || []).forEach(putBack); },
    mode: function (m) { $('mode').value = m.approvalMode === 'auto' ? 'auto' : 'ask'; },
    insert: function (m) { insertText(m.text); },
    insertRef: function (m) { insertText(m.ref); },
    attachImage: function (m) { if (m.dataUrl) { images.push(m.dataUrl); chips(); } },
    docAttached: function (m) { if (m.doc) { docs.push(m.doc); chips(); } },
    docDeleteFailed: function (m) { errorRow(m.text || 'The document could not be removed.'); },
    modelActivity: showActivity,
    modelWait: function (m) { status(m.waiting ? 'Waiting for the model (' + (m.waited_s || 0) + ' s)\u2026' : ''); },
    preview: function (m) {
      var p = m.payload;
      if (p && Array.isArray(p.trace)) p.trace.forEach(function (t) { if (t) thought(turn(), t.thought || t.text, t.ms); });
    },
    // The round has answered: its streamed preview gives way to the round's own frames and final.
    previewEnd: function () {
      if (cur && !cur.rendered) { cur.buf = ''; cur.answer.textContent = ''; cur.answer.classList.remove('streaming'); }
    },
    runSteps: function (m) { showSteps(m.runs); },
    stopAnswered: function () { $('stop').disabled = false; $('stop').textContent = 'Stop'; if (!running) status(''); }
  };

  window.addEventListener('message', function (e) {
    var m = e.data;
    if (typeof m === 'string') { try { m = JSON.parse(m); } catch (x) { return; } }
    if (!m || typeof m !== 'object' || !handlers.hasOwnProperty(m.type)) return;
    var stick = nearBottom();
    try { handlers[m.type](m); } catch (x) { console.error('panel message ' + m.type, x); }
    if (stick) log.scrollTop = log.scrollHeight;
  });

  // ---- the person's clicks and typing ----------------------------------------------------------

  function on(id, type) { $(id).addEventListener('click', function () { send({ type: type }); }); }
  on('login', 'login');
  on('history', 'history');
  on('newChat', 'newSession');
  on('pickImage', 'pickImage');
  on('pickDoc', 'pickDoc');
  on('addFile', 'addFile');
  on('pickRef', 'pickRef');
  on('refreshModels', 'refreshModels');
  on('activity', 'modelActivity');
  $('send').addEventListener('click', doSend);
  $('stop').addEventListener('click', function () {
    $('stop').disabled = true;
    $('stop').textContent = 'Stopping\u2026';
    send({ type: 'stop' });
  });
  $('mode').addEventListener('change', function () { send({ type: 'setApprovalMode', mode: $('mode').value }); });
  $('model').addEventListener('change', function () { send({ type: 'switchModel', name: $('model').value }); });
  input.addEventListener('keydown', function (e) {
    if (e.key === 'Enter' && !e.shiftKey && !e.isComposing) { e.preventDefault(); doSend(); }
  });
  log.addEventListener('click', function (e) {
    var a = e.target.closest && e.target.closest('a');
    if (!a) return;
    e.preventDefault();
    if (a.classList.contains('doc')) send({ type: 'openDocument', href: a.getAttribute('data-href'), name: a.getAttribute('data-name') });
  });

  /** What voiceLogic.js uses: the bridge, the composer and the error row. */
  window.nc = {
    send: send,
    insertText: insertText,
    error: errorRow,
    status: status,
    language: function () { return String(st.language || '').split('-')[0].toLowerCase(); },
    features: function () { return features; }
  };

  send({ type: 'ready' });
})();
