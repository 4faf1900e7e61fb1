// Replacement for the ip-api.com service (stubs/ip-api): answers GET /line/<ip>?fields=timezone in
// the service's line format, from the GeoLite data that the npm package geoip-lite ships.
const http = require('http');
const geoip = require('geoip-lite');

const server = http.createServer((req, res) => {
  // Through a proxy the request line holds the absolute URL; the base serves the path-only form.
  const match = new URL(req.url, 'http://localhost').pathname.match(/^\/line\/([^/]+)$/);
  if (!match) {
    res.writeHead(404).end();
    return;
  }
  const found = geoip.lookup(decodeURIComponent(match[1]));
  res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' });
  res.end((found && found.timezone ? found.timezone : 'fail') + '\n');
});

const port = Number(process.env.PORT) || 8089;
server.listen(port, '127.0.0.1', () => console.log(`ip-api replacement listening on 127.0.0.1:${port}`));
