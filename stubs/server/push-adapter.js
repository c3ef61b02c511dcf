// Stand-in for a push service: records each push, with the installations it goes to, as one
// JSON line in run/push.log.
const fs = require('fs');
const path = require('path');

const PUSH_LOG = path.join(__dirname, 'run', 'push.log');

module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    const record = { data: body.data, installations: installations.map((i) => i.installationId), at: new Date() };
    fs.appendFileSync(PUSH_LOG, JSON.stringify(record) + '\n');
    return Promise.resolve(installations.map((i) => ({ transmitted: true, device: { deviceToken: i.deviceToken, deviceType: i.deviceType } })));
  },
};
