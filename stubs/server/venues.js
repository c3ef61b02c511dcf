// Replacement for the Foursquare-style venue service the app calls (it cannot be reached here):
// venue explore near `ll`, with an optional `query`, nearest first, and venue detail by id,
// answered from data/venues.json. Photos point at placeholder images this server serves.
const express = require('express');
const path = require('path');
const { venues } = require(path.join(__dirname, 'data', 'venues.json'));

const EARTH_RADIUS_M = 6371000;

function distance(lat1, lng1, lat2, lng2) {
  const rad = (d) => (d * Math.PI) / 180;
  const a = Math.sin(rad(lat2 - lat1) / 2) ** 2
    + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(rad(lng2 - lng1) / 2) ** 2;
  return Math.round(2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a)));
}

function photo(base, venue) {
  return { prefix: `${base}/img/venue/${venue.id}/`, suffix: '.png', width: 400, height: 400 };
}

function location(venue, from) {
  const loc = {
    address: venue.address, lat: venue.lat, lng: venue.lng, postalCode: venue.postalCode, city: venue.city,
    country: 'Singapore', formattedAddress: [venue.address, `${venue.city} ${venue.postalCode}`, 'Singapore'],
  };
  if (from) {
    loc.distance = distance(from[0], from[1], venue.lat, venue.lng);
  }
  return loc;
}

function error(res, detail) {
  res.status(400).json({ meta: { code: 400, errorType: 'param_error', errorDetail: detail }, response: {} });
}

module.exports = function venueService(base) {
  const router = express.Router();

  router.get('/v2/venues/explore', (req, res) => {
    const ll = String(req.query.ll || '').split(',').map(Number);
    if (!req.query.client_id || ll.length !== 2 || ll.some(Number.isNaN)) {
      return error(res, 'Must provide parameters client_id and ll');
    }
    const query = String(req.query.query || '').toLowerCase();
    const items = venues
      .filter((v) => !query || v.name.toLowerCase().includes(query) || v.category.toLowerCase().includes(query))
      .map((v) => ({
        venue: {
          id: v.id, name: v.name, location: location(v, ll), categories: [{ name: v.category }],
          featuredPhotos: req.query.venuePhotos === '1' ? { count: 1, items: [photo(base, v)] } : undefined,
        },
      }))
      .sort((a, b) => a.venue.location.distance - b.venue.location.distance)
      .slice(0, 30);
    res.json({ meta: { code: 200 }, response: { groups: [{ type: 'Recommended Places', name: 'recommended', items }] } });
  });

  router.get('/v2/venues/:id', (req, res) => {
    const venue = venues.find((v) => v.id === req.params.id);
    if (!venue) {
      return error(res, `Value ${req.params.id} is invalid for venue id`);
    }
    res.json({
      meta: { code: 200 },
      response: {
        venue: {
          id: venue.id, name: venue.name, location: location(venue), categories: [{ name: venue.category }],
          hours: { status: venue.hours }, bestPhoto: photo(base, venue),
        },
      },
    });
  });

  return router;
};
