// Solrotor's backend: parse-server on PostgreSQL with the app's cloud code, the mail, push and
// Facebook-auth stand-ins, the venue-service replacement, and the pages, rings and placeholder
// images the app opens. Started by start.sh.
const express = require('express');
const fs = require('fs');
const path = require('path');

const RUN = path.join(__dirname, 'run');
// parse-server keeps its logs in ./logs and the files adapter its uploads in ./files: both in run/
fs.mkdirSync(RUN, { recursive: true });
process.chdir(RUN);
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { png } = require('./placeholder');
const venueService = require('./venues');

const PORT = Number(process.env.PORT || 1337);
const BASE = `http://127.0.0.1:${PORT}`;

const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:54329/solrotor',
  appId: 'solrotor',
  clientKey: 'solrotor-client-key',
  masterKey: process.env.MASTER_KEY || 'solrotor-master-key',
  serverURL: `${BASE}/parse`,
  publicServerURL: `${BASE}/parse`,
  appName: 'Solrotor',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  // the app uploads the photo of a sign-up before the user exists
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  filesAdapter: new FSFilesAdapter(),
  enforcePrivateUsers: false,
  allowClientClassCreation: true,
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false,
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  emailAdapter: require('./mail-adapter'),
  push: { adapter: require('./push-adapter') },
  auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
  logLevel: 'warn',
};

async function seedBanners() {
  const Parse = require('parse/node');
  Parse.initialize(config.appId, null, config.masterKey);
  Parse.serverURL = config.serverURL;
  const seeds = JSON.parse(fs.readFileSync(path.join(__dirname, 'data', 'banners.json'), 'utf8')).banners;
  const have = await new Parse.Query('Banner').exists('url').count({ useMasterKey: true });
  if (have > 0) {
    return;
  }
  for (const seed of seeds) {
    const image = new Parse.File(`${seed.name}.png`, { base64: png(seed.name, 400, 200).toString('base64') });
    await image.save({ useMasterKey: true });
    const banner = new Parse.Object('Banner');
    banner.set({ image, url: seed.url, viewCount: 0 });
    await banner.save(null, { useMasterKey: true });
  }
}

async function main() {
  const app = express();
  const server = new ParseServer(config);
  await server.start();
  // The app tells an unknown email on a password reset by Parse's code 205 (EMAIL_NOT_FOUND);
  // parse-server 9 answers 101 there.
  app.use('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => json(body && body.code === 101 ? { ...body, code: 205 } : body);
    next();
  });
  app.use('/parse', server.app);
  app.use(venueService(BASE));
  app.get('/img/:kind/:name/:size.png', (req, res) => {
    const [w, h] = req.params.size.split('x').map((n) => Math.min(Number(n) || 100, 400));
    res.type('png').send(png(req.params.name, w, h));
  });
  app.get('/stub/facebook/:id/picture', (req, res) => {
    const accounts = JSON.parse(fs.readFileSync(path.join(__dirname, '..', 'facebook', 'accounts.json'), 'utf8'));
    if (!accounts.accounts.some((a) => a.id === req.params.id)) {
      return res.status(404).end();
    }
    res.type('png').send(png(req.params.id, 200, 200));
  });
  app.use('/static', express.static(path.join(__dirname, 'static')));
  app.listen(PORT, '127.0.0.1', async () => {
    await seedBanners();
    console.log(`Solrotor backend on ${BASE}`);
  });
}

process.on('SIGTERM', () => process.exit(0));

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
