/* Stand-in for the host app's inject_trx.js (a Flutter asset of another package): it only sets its flag. */
window.__inject_trx = true;
