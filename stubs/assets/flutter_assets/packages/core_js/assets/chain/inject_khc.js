/* Stand-in for the host app's inject_khc.js (a Flutter asset of another package): it only sets its flag. */
window.__inject_khc = true;
