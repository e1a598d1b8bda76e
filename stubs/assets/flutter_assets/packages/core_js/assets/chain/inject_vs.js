/* Stand-in for the host app's inject_vs.js (a Flutter asset of another package): it only sets its flag. */
window.__inject_vs = true;
