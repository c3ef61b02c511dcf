// Solrotor's cloud code: the server side of the app's jobs, written from the app's callers.
// Classes: _User (friends and following relations), Post (comments and rsvp relations),
// Comment, BuddyRequest, Banner and Buzz (what one user did that another should hear of).

const MASTER = { useMasterKey: true };
const BUZZ_TYPES = ['approve_post', 'bojio_post', 'comment_post', 'post', 'buddy_request', 'buddy_removed',
  'buddy_request_accepted', 'hangout_coming', 'hangout_not_coming', 'hangout_reminder', 'follow', 'unfollow'];
const UPCOMING_SHOWN = 10;

function me(request) {
  if (!request.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Please sign in.');
  }
  return request.user;
}

function userPointer(id) {
  const user = new Parse.User();
  user.id = id;
  return user;
}

async function getUser(id) {
  if (!id) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'Which user?');
  }
  return new Parse.Query(Parse.User).get(id, MASTER);
}

async function getPost(id) {
  if (!id) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'Which post?');
  }
  return new Parse.Query('Post').include(['userId', 'buddies']).get(id, MASTER);
}

async function relatedIds(user, key) {
  const users = await user.relation(key).query().limit(1000).find(MASTER);
  return users.map((u) => u.id);
}

// A buzz for `to` about what `from` did, and a push to `to`'s devices.
async function buzz(from, to, type, post) {
  if (!BUZZ_TYPES.includes(type) || !to || (from && to.id === from.id)) {
    return;
  }
  const record = new Parse.Object('Buzz');
  record.set('fromWho', from);
  record.set('toWho', userPointer(to.id));
  record.set('type', type);
  record.set('unread', true);
  if (post) {
    record.set('post', post);
  }
  await record.save(null, MASTER);
  const installations = new Parse.Query(Parse.Installation).equalTo('user', userPointer(to.id));
  await Parse.Push.send({ where: installations, data: { alert: (from.get('name') || 'Someone') + ': ' + type, type } },
    MASTER).catch((e) => console.error('push failed', e));
}

function hangoutsOf(user) {
  const hosted = new Parse.Query('Post').equalTo('type', 'Hangout').equalTo('userId', user);
  const invited = new Parse.Query('Post').equalTo('type', 'Hangout').equalTo('buddies', user);
  return Parse.Query.or(hosted, invited).include(['userId', 'buddies']);
}

async function rsvpedIds(user, posts) {
  if (posts.length === 0) {
    return [];
  }
  const going = await new Parse.Query('Post').containedIn('objectId', posts.map((p) => p.id))
    .equalTo('rsvp', user).limit(1000).find(MASTER);
  return going.map((p) => p.id);
}

function reactionIds(user, posts, key) {
  return posts.filter((p) => (p.get(key) || []).includes(user.id)).map((p) => p.id);
}

async function feedResult(user, posts) {
  return { feeds: posts, approved: reactionIds(user, posts, 'approvedBy'), bojioed: reactionIds(user, posts, 'bojioedBy') };
}

async function hostedHangout(request) {
  const user = me(request);
  const hangout = await getPost(request.params.hangoutId);
  if (!hangout.get('userId') || hangout.get('userId').id !== user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Only the host can do this.');
  }
  return { user, hangout };
}

// ----- hangouts -----

Parse.Cloud.define('GetHangouts', async (request) => {
  const user = me(request);
  const now = new Date();
  const mine = await hangoutsOf(user).greaterThanOrEqualTo('dateFrom', now).ascending('dateFrom')
    .limit(1000).find(MASTER);
  const circle = (await relatedIds(user, 'friends')).concat(await relatedIds(user, 'following'));
  const othersQuery = new Parse.Query('Post').equalTo('type', 'Hangout').equalTo('publicEvent', true)
    .containedIn('userId', circle.map(userPointer)).greaterThanOrEqualTo('dateFrom', now)
    .notContainedIn('objectId', mine.map((p) => p.id)).include(['userId', 'buddies']).ascending('dateFrom');
  const others = await othersQuery.limit(1000).find(MASTER);
  const past = await hangoutsOf(user).lessThan('dateFrom', now).count(MASTER);
  return {
    rsvped: await rsvpedIds(user, mine.concat(others)),
    upcoming: mine.slice(0, UPCOMING_SHOWN),
    others,
    more: mine.slice(UPCOMING_SHOWN),
    past,
  };
});

Parse.Cloud.define('GetPastHangouts', async (request) => {
  const user = me(request);
  return hangoutsOf(user).lessThan('dateFrom', new Date()).descending('dateFrom').limit(1000).find(MASTER);
});

Parse.Cloud.define('GetBanners', async () => {
  const banners = await new Parse.Query('Banner').ascending('createdAt').find(MASTER);
  return { banners };
});

Parse.Cloud.define('RSVPHangout', async (request) => {
  const user = me(request);
  const hangout = await getPost(request.params.hangoutId);
  const coming = request.params.coming === true || request.params.coming === 'true';
  if (coming) {
    hangout.relation('rsvp').add(user);
    hangout.remove('notComing', user.id);
  } else {
    hangout.relation('rsvp').remove(user);
    hangout.addUnique('notComing', user.id);
  }
  await hangout.save(null, MASTER);
  hangout.set('rsvpCount', await hangout.relation('rsvp').query().count(MASTER));
  await hangout.save(null, MASTER);
  await buzz(user, hangout.get('userId'), coming ? 'hangout_coming' : 'hangout_not_coming', hangout);
  return { rsvpCount: hangout.get('rsvpCount') };
});

Parse.Cloud.define('RemindHangout', async (request) => {
  const { user, hangout } = await hostedHangout(request);
  const answered = (await relatedIds(hangout, 'rsvp')).concat(hangout.get('notComing') || []);
  const waiting = (hangout.get('buddies') || []).filter((b) => b && !answered.includes(b.id));
  for (const invitee of waiting) {
    await buzz(user, invitee, 'hangout_reminder', hangout);
  }
  return { reminded: waiting.length };
});

Parse.Cloud.define('DeleteHangout', async (request) => {
  const { hangout } = await hostedHangout(request);
  const comments = await hangout.relation('comments').query().limit(1000).find(MASTER);
  const buzzes = await new Parse.Query('Buzz').equalTo('post', hangout).limit(1000).find(MASTER);
  await Parse.Object.destroyAll(comments.concat(buzzes), MASTER);
  await hangout.destroy(MASTER);
  return { deleted: request.params.hangoutId };
});

Parse.Cloud.define('NotifyHangoutUpdated', async (request) => {
  const { user, hangout } = await hostedHangout(request);
  const invitees = (hangout.get('buddies') || []).filter((b) => b);
  for (const invitee of invitees) {
    await buzz(user, invitee, 'post', hangout);
  }
  return { notified: invitees.length };
});

// A new post tells the buddies it names.
Parse.Cloud.afterSave('Post', async (request) => {
  if (request.original) {
    return;
  }
  const post = request.object;
  const host = post.get('userId');
  for (const buddy of (post.get('buddies') || []).filter((b) => b)) {
    await buzz(host, buddy, 'post', post);
  }
});

// ----- feeds, approve, bojio, comments -----

Parse.Cloud.define('GetFeeds', async (request) => {
  const user = me(request);
  const authors = [user.id].concat(await relatedIds(user, 'friends'), await relatedIds(user, 'following'));
  const posts = await new Parse.Query('Post').containedIn('userId', authors.map(userPointer))
    .include(['userId', 'buddies']).descending('createdAt').limit(100).find(MASTER);
  return feedResult(user, posts);
});

Parse.Cloud.define('GetProfileActivities', async (request) => {
  const user = me(request);
  const owner = await getUser(request.params.who);
  const posts = await new Parse.Query('Post').equalTo('type', 'Hangout').equalTo('userId', owner)
    .include(['userId', 'buddies']).descending('createdAt').limit(100).find(MASTER);
  return feedResult(user, posts);
});

Parse.Cloud.define('GetProfilePhotofeeds', async (request) => {
  me(request);
  const owner = await getUser(request.params.who);
  const posts = await new Parse.Query('Post').equalTo('userId', owner).equalTo('type', 'Photos')
    .descending('createdAt').limit(100).find(MASTER);
  return { photos: [].concat(...posts.map((p) => p.get('photo') || [])) };
});

async function react(request, key, countKey, type) {
  const user = me(request);
  const post = await getPost(request.params.postId);
  if ((post.get(key) || []).includes(user.id)) {
    throw new Parse.Error(Parse.Error.DUPLICATE_VALUE, 'Already done.');
  }
  post.addUnique(key, user.id);
  post.increment(countKey);
  await post.save(null, MASTER);
  await buzz(user, post.get('userId'), type, post);
  return {
    approveCount: post.get('approveCount') || 0,
    bojioCount: post.get('bojioCount') || 0,
    commentsCount: post.get('commentsCount') || 0,
  };
}

Parse.Cloud.define('ApprovePost', (request) => react(request, 'approvedBy', 'approveCount', 'approve_post'));
Parse.Cloud.define('BojioPost', (request) => react(request, 'bojioedBy', 'bojioCount', 'bojio_post'));

// The app saves a comment with its post and never adds it to the post: this does.
Parse.Cloud.afterSave('Comment', async (request) => {
  if (request.original || !request.object.get('postId')) {
    return;
  }
  const post = await getPost(request.object.get('postId').id);
  post.relation('comments').add(request.object);
  post.increment('commentsCount');
  await post.save(null, MASTER);
  await buzz(request.object.get('userId'), post.get('userId'), 'comment_post', post);
});

// ----- buddies and follows -----

Parse.Cloud.define('GetBuddies', async (request) => {
  const user = me(request);
  const owner = await getUser(request.params.who);
  const result = { friends: await owner.relation('friends').query().ascending('name').limit(1000).find(MASTER) };
  if (owner.id === user.id) {
    result.requested = await new Parse.Query('BuddyRequest').equalTo('toWho', user).include('fromWho')
      .descending('createdAt').find(MASTER);
  }
  return result;
});

function escapeRegExp(text) {
  return text.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
}

Parse.Cloud.define('SearchBuddies', async (request) => {
  const user = me(request);
  const term = String(request.params.search || '').trim();
  const buddyIds = await relatedIds(user, 'friends');
  const found = term === '' ? [] : await new Parse.Query(Parse.User).matches('name', escapeRegExp(term), 'i')
    .notEqualTo('objectId', user.id).ascending('name').limit(100).find(MASTER);
  return {
    friends: found.filter((u) => buddyIds.includes(u.id)),
    nonfriends: found.filter((u) => !buddyIds.includes(u.id)),
  };
});

Parse.Cloud.define('FollowAndBuddy', async (request) => {
  const user = me(request);
  const who = await getUser(request.params.who);
  const requested = await new Parse.Query('BuddyRequest').equalTo('fromWho', user).equalTo('toWho', who).count(MASTER);
  return {
    isFollowed: (await relatedIds(user, 'following')).includes(who.id),
    isBuddy: (await relatedIds(user, 'friends')).includes(who.id),
    isBuddyRequested: requested > 0,
  };
});

async function recountFriends(user) {
  user.set('friendsCount', await user.relation('friends').query().count(MASTER));
  await user.save(null, MASTER);
}

Parse.Cloud.afterSave('BuddyRequest', async (request) => {
  if (!request.original) {
    await buzz(request.object.get('fromWho'), request.object.get('toWho'), 'buddy_request');
  }
});

Parse.Cloud.define('AcceptBuddyRequest', async (request) => {
  const user = me(request);
  const buddyRequest = await new Parse.Query('BuddyRequest').include('fromWho').get(request.params.requestId, MASTER);
  if (buddyRequest.get('toWho').id !== user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'This request is not to you.');
  }
  const from = await getUser(buddyRequest.get('fromWho').id);
  const to = await getUser(user.id);
  from.relation('friends').add(to);
  to.relation('friends').add(from);
  await Parse.Object.saveAll([from, to], MASTER);
  await recountFriends(from);
  await recountFriends(to);
  await buddyRequest.destroy(MASTER);
  await buzz(to, from, 'buddy_request_accepted');
  return { accepted: from.id };
});

Parse.Cloud.define('RemoveBuddy', async (request) => {
  const user = await getUser(me(request).id);
  const who = await getUser(request.params.who);
  user.relation('friends').remove(who);
  who.relation('friends').remove(user);
  await Parse.Object.saveAll([user, who], MASTER);
  await recountFriends(user);
  await recountFriends(who);
  await buzz(user, who, 'buddy_removed');
  return { removed: who.id };
});

async function setFollowing(request, follow) {
  const user = await getUser(me(request).id);
  const who = await getUser(request.params.who);
  if (who.id === user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'You cannot follow yourself.');
  }
  if ((await relatedIds(user, 'following')).includes(who.id) === follow) {
    throw new Parse.Error(Parse.Error.DUPLICATE_VALUE, follow ? 'Already following.' : 'Not following.');
  }
  if (follow) {
    user.relation('following').add(who);
  } else {
    user.relation('following').remove(who);
  }
  await user.save(null, MASTER);
  who.set('followersCount', await new Parse.Query(Parse.User).equalTo('following', who).count(MASTER));
  await who.save(null, MASTER);
  await buzz(user, who, follow ? 'follow' : 'unfollow');
  return { followersCount: who.get('followersCount') };
}

Parse.Cloud.define('FollowUser', (request) => setFollowing(request, true));
Parse.Cloud.define('UnFollowUser', (request) => setFollowing(request, false));

Parse.Cloud.define('GetRecommendedFollows', async (request) => {
  const user = me(request);
  const following = await relatedIds(user, 'following');
  return new Parse.Query(Parse.User).notContainedIn('objectId', following.concat([user.id]))
    .exists('name').descending('createdAt').limit(20).find(MASTER);
});

// ----- buzz -----

Parse.Cloud.define('GetBuzzFeedAndCount', async (request) => {
  const user = me(request);
  const mine = () => new Parse.Query('Buzz').equalTo('toWho', user);
  const unread = await mine().equalTo('unread', true).count(MASTER);
  const list = await mine().include(['fromWho', 'post']).descending('createdAt').limit(100).find(MASTER);
  if (request.params.markRead === true && unread > 0) {
    const toMark = await mine().equalTo('unread', true).limit(1000).find(MASTER);
    toMark.forEach((b) => b.set('unread', false));
    await Parse.Object.saveAll(toMark, MASTER);
  }
  return { buzz: list, unread };
});
