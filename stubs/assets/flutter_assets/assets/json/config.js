/* Stand-in for the host app's config.js (a Flutter asset): the release setting. */
{"config":"release"}//release or dev
