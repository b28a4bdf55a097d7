/*
 * Dictation for the chat panel. The Mic button records from the microphone until it is clicked
 * again (or two minutes pass), sends the audio as "transcribe" with an id, and puts the
 * "transcribed" text for that id into the composer, or shows its error.
 */
(function () {
  'use strict';

  var nc = window.nc;
  var mic = document.getElementById('mic');
  var recorder = null, chunks = [], timer = null;
  var waiting = {}; // request id -> true while its transcription is out
  var seq = 0;

  function pickMime() {
    var kinds = ['audio/webm;codecs=opus', 'audio/webm', 'audio/ogg;codecs=opus', 'audio/mp4'];
    for (var i = 0; i < kinds.length; i++) {
      if (window.MediaRecorder && MediaRecorder.isTypeSupported && MediaRecorder.isTypeSupported(kinds[i])) return kinds[i];
    }
    return '';
  }

  function idle() {
    mic.classList.remove('on');
    mic.textContent = 'Mic';
    mic.title = 'Dictate';
  }

  function start() {
    if (!navigator.mediaDevices || !navigator.mediaDevices.getUserMedia || !window.MediaRecorder) {
      nc.error('Dictation is not available here: this browser cannot record audio.');
      return;
    }
    navigator.mediaDevices.getUserMedia({ audio: true }).then(function (stream) {
      var mime = pickMime();
      recorder = mime ? new MediaRecorder(stream, { mimeType: mime }) : new MediaRecorder(stream);
      chunks = [];
      recorder.ondataavailable = function (e) { if (e.data && e.data.size) chunks.push(e.data); };
      recorder.onstop = function () {
        stream.getTracks().forEach(function (t) { t.stop(); });
        var type = (recorder.mimeType || mime || 'audio/webm').split(';')[0];
        recorder = null;
        idle();
        deliver(new Blob(chunks, { type: type }), type);
      };
      recorder.start();
      mic.classList.add('on');
      mic.textContent = 'Stop mic';
      mic.title = 'Stop dictating and write the words into the box';
      nc.status('Listening\u2026 click "Stop mic" when you are done.');
      timer = setTimeout(stop, 120000);
    }).catch(function (e) {
      idle();
      nc.error('The microphone could not be opened: ' + (e && (e.message || e.name) || e));
    });
  }

  function stop() {
    clearTimeout(timer);
    if (recorder && recorder.state !== 'inactive') recorder.stop();
  }

  function deliver(blob, mime) {
    if (!blob.size) { nc.status(''); return; }
    var reader = new FileReader();
    reader.onload = function () {
      var url = String(reader.result), b64 = url.slice(url.indexOf(',') + 1);
      var id = 'd' + Date.now() + '-' + (++seq);
      waiting[id] = true;
      var msg = { type: 'transcribe', audio: b64, mime: mime, id: id };
      var lang = nc.language();
      if (/^[a-z]{2,3}$/.test(lang)) msg.language = lang;
      nc.status('Writing down what you said\u2026');
      nc.send(msg);
    };
    reader.readAsDataURL(blob);
  }

  mic.addEventListener('click', function () { if (recorder) stop(); else start(); });

  window.addEventListener('message', function (e) {
    var m = e.data;
    if (!m || m.type !== 'transcribed') return;
    // A reply without an id answers a plain transcription; one with an id must be ours.
    if (m.id != null) { if (!waiting[m.id]) return; delete waiting[m.id]; }
    nc.status('');
    if (m.error) nc.error('Dictation failed: ' + m.error);
    else if (m.text) nc.insertText(m.text);
    else nc.status('No words were heard.');
  });
})();
