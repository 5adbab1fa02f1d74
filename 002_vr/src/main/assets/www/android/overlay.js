// Shared by the native overlay pages: builds plain buttons and posts the chosen action back to
// the host through the bridge object the host registered for this page.
function overlayBridge() {
  return window.melredorNativeOverlay || window.melredorNativeToast;
}
function post(action) {
  overlayBridge().postMessage(JSON.stringify(action));
}
function text(strings, key, fallback) {
  return (strings && strings[key]) || fallback;
}
function clear() {
  const root = document.getElementById('overlay');
  root.textContent = '';
  return root;
}
function line(root, label) {
  const p = document.createElement('p');
  p.textContent = label;
  root.appendChild(p);
  return p;
}
function button(root, label, action) {
  const b = document.createElement('button');
  b.textContent = label;
  b.onclick = () => post(typeof action === 'function' ? action() : action);
  root.appendChild(b);
  return b;
}
function field(root, value) {
  const input = document.createElement('input');
  input.value = value || '';
  root.appendChild(input);
  return input;
}
