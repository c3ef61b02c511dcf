// Stand-in for Facebook's token check (a sign-in service): accepts the tokens that the app's
// Facebook stand-in (stubs/java/com/facebook) gives an account of stubs/facebook/accounts.json,
// and contacts nobody.
const fs = require('fs');
const path = require('path');

const ACCOUNTS = path.join(__dirname, '..', 'facebook', 'accounts.json');

function known(id) {
  return JSON.parse(fs.readFileSync(ACCOUNTS, 'utf8')).accounts.some((a) => a.id === id);
}

module.exports = {
  validateAppId() {
    return Promise.resolve();
  },
  validateAuthData(authData) {
    if (authData && known(authData.id) && authData.access_token === 'stub-token-' + authData.id) {
      return Promise.resolve();
    }
    const Parse = require('parse/node').Parse;
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
};
