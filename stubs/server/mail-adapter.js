// Stand-in for a mail service: writes each mail (to, subject, text with its link) as one JSON
// line to run/mail.log, where tests and a developer read it.
const fs = require('fs');
const path = require('path');

const MAIL_LOG = path.join(__dirname, 'run', 'mail.log');

module.exports = {
  sendMail({ to, subject, text }) {
    fs.appendFileSync(MAIL_LOG, JSON.stringify({ to, subject, text, at: new Date().toISOString() }) + '\n');
    return Promise.resolve();
  },
};
