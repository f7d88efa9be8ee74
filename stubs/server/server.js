// Stand-in for Synetia's three servers (identity, chat with its Socket.IO namespaces "/" and
// "/calls", professional), for the tests and runs on this machine. It keeps its state in memory,
// seeded from seed.json, and computes every answer from that state. Each server listens on its
// own loopback host (the app keeps cookies per host), on one port: PORT, 8790 by default.
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const seed = require('./seed.json');

const port = Number(process.env.PORT || 8790);
const hosts = {
  identity: process.env.IDENTITY_HOST || '127.0.0.1',
  chat: process.env.CHAT_HOST || '127.0.0.2',
  professional: process.env.PROFESSIONAL_HOST || '127.0.0.3',
};

let clock = Date.parse('2026-12-01T09:00:00Z');
const now = () => new Date((clock += 1000)).toISOString();
const newId = (prefix) => `${prefix}_${crypto.randomUUID()}`;

const users = seed.users;
const conversations = seed.conversations.map((c) => ({
  ...c,
  messages: c.messages.map((m) => ({ id: newId('m'), conversationId: c.id, ...m, createdAt: now() })),
}));
const connections = seed.connections.map((c) => ({ id: newId('conn'), ...c, createdAt: now() }));
const posts = seed.posts.map((p) => ({ id: newId('post'), ...p, visibility: 'public', isDraft: false, createdAt: now(), likes: [] }));
const jobs = seed.jobs.map((j) => ({ id: newId('job'), ...j }));
const sessions = new Map(); // cookie value -> { service, userId }
const identityTokens = new Map(); // token -> { app, userId }
const calls = new Map(); // call id -> { id, conversationId, isVideo, startedBy, participants }

const userById = (id) => users.find((u) => u.id === id);
const newestFirst = (list) => [...list].reverse();

class Failure extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

function cookies(header) {
  const out = {};
  for (const part of (header || '').split(';')) {
    const i = part.indexOf('=');
    if (i > 0) out[part.slice(0, i).trim()] = part.slice(i + 1).trim();
  }
  return out;
}

function sessionUser(cookieHeader, name) {
  const session = sessions.get(cookies(cookieHeader)[name]);
  return session && session.service === name ? userById(session.userId) : undefined;
}

function startSession(res, name, userId) {
  const value = crypto.randomBytes(18).toString('hex');
  sessions.set(value, { service: name, userId });
  res.setHeader('Set-Cookie', `${name}=${value}; Path=/; HttpOnly`);
}

function exchange(req, res, body, app, cookie) {
  const minted = identityTokens.get(body.identityToken);
  if (!minted || minted.app !== app) throw new Failure(401, 'That sign-in link is no longer valid. Sign in again.');
  identityTokens.delete(body.identityToken);
  const user = userById(minted.userId);
  startSession(res, cookie, user.id);
  return { userId: user.id, email: user.email, name: user.name };
}

function member(user, conversationId) {
  const conversation = conversations.find((c) => c.id === conversationId && c.members.includes(user.id));
  if (!conversation) throw new Failure(404, 'Conversation not found.');
  return conversation;
}

function profileOf(user) {
  if (!user.profile) return null;
  return { userId: user.id, handle: user.handle, displayName: user.name, ...user.profile };
}

const routes = {
  identity: {
    'POST /api/auth/login': (req, res, body) => {
      const email = String(body.email || '').trim().toLowerCase();
      const user = users.find((u) => u.email === email && u.password === body.password);
      if (!user) throw new Failure(401, 'Wrong email or password.');
      startSession(res, 'identity_session', user.id);
      return { userId: user.id, email: user.email };
    },
    'GET /api/auth/mint': (req, res, body, url) => {
      const user = sessionUser(req.headers.cookie, 'identity_session');
      if (!user) throw new Failure(401, 'You are not signed in.');
      const app = url.searchParams.get('app');
      if (!app) throw new Failure(400, 'Name the app to sign in to.');
      const identityToken = crypto.randomBytes(24).toString('hex');
      identityTokens.set(identityToken, { app, userId: user.id });
      return { identityToken };
    },
  },
  chat: {
    'POST /api/auth/exchange': (req, res, body) => exchange(req, res, body, 'chat', 'chat_session'),
    'GET /api/conversations': (req, res, body, url, user) => conversations
      .filter((c) => c.members.includes(user.id))
      .map((c) => ({ id: c.id, title: c.title, isGroup: c.isGroup, messages: newestFirst(c.messages) })),
    'GET /api/conversations/:id/messages': (req, res, body, url, user, id) => newestFirst(member(user, id).messages),
  },
  professional: {
    'POST /api/auth/exchange': (req, res, body) => {
      const { userId, email } = exchange(req, res, body, 'professional', 'pro_session');
      return { userId, email };
    },
    'GET /api/profiles/me': (req, res, body, url, user) => profileOf(user),
    'GET /api/posts': () => newestFirst(posts.filter((p) => !p.isDraft)).map((p) => ({
      id: p.id, authorId: p.authorId, authorName: userById(p.authorId).name, title: p.title ?? null,
      body: p.body, createdAt: p.createdAt, likes: p.likes.map((userId) => ({ userId })),
    })),
    'POST /api/posts': (req, res, body, url, user) => {
      const text = String(body.body || '').trim();
      if (!text) throw new Failure(400, 'A post needs some text.');
      const post = { id: newId('post'), authorId: user.id, title: null, body: text, visibility: body.visibility || 'public',
        isDraft: body.isDraft === true, createdAt: now(), likes: [] };
      posts.push(post);
      return { id: post.id };
    },
    'POST /api/posts/:id/like': (req, res, body, url, user, id) => {
      const post = posts.find((p) => p.id === id && !p.isDraft);
      if (!post) throw new Failure(404, 'Post not found.');
      if (!post.likes.includes(user.id)) post.likes.push(user.id);
      return { likes: post.likes.length };
    },
    'GET /api/connections': (req, res, body, url, user) =>
      newestFirst(connections.filter((c) => c.requesterId === user.id || c.recipientId === user.id)),
    'POST /api/connections/requests': (req, res, body, url, user) => {
      const handle = String(body.handle || '').trim();
      const other = users.find((u) => u.handle.toLowerCase() === handle.toLowerCase());
      if (!other) throw new Failure(404, `No one has the handle @${handle}.`);
      if (other.id === user.id) throw new Failure(400, 'You can\'t connect with yourself.');
      const pair = [user.id, other.id];
      if (connections.some((c) => pair.includes(c.requesterId) && pair.includes(c.recipientId))) {
        throw new Failure(409, `You already have a connection with @${other.handle}.`);
      }
      const connection = { id: newId('conn'), requesterId: user.id, recipientId: other.id, status: 'pending',
        message: body.message ?? null, createdAt: now() };
      connections.push(connection);
      return connection;
    },
    'GET /api/jobs': () => jobs,
  },
};

const sessionCookie = { chat: 'chat_session', professional: 'pro_session' };

function handler(service) {
  return (req, res) => {
    let raw = '';
    req.on('data', (chunk) => { raw += chunk; });
    req.on('end', () => {
      const send = (status, payload) => {
        res.writeHead(status, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify(payload));
      };
      try {
        const url = new URL(req.url, `http://${req.headers.host}`);
        const parts = url.pathname.split('/');
        let route, param;
        for (const [key, fn] of Object.entries(routes[service])) {
          const [method, pattern] = key.split(' ');
          const want = pattern.split('/');
          if (method !== req.method || want.length !== parts.length) continue;
          if (want.every((w, i) => w === parts[i] || (w === ':id' && parts[i]))) {
            route = fn;
            param = decodeURIComponent(parts[want.indexOf(':id')] || '');
            break;
          }
        }
        if (!route) throw new Failure(404, 'Not found.');
        let user;
        if (sessionCookie[service] && !url.pathname.startsWith('/api/auth/')) {
          user = sessionUser(req.headers.cookie, sessionCookie[service]);
          if (!user) throw new Failure(401, 'You are not signed in.');
        }
        let body = {};
        if (raw) {
          try { body = JSON.parse(raw); } catch { throw new Failure(400, 'The request was not valid JSON.'); }
        }
        send(200, { ok: true, data: route(req, res, body, url, user, param) });
      } catch (e) {
        if (!(e instanceof Failure)) console.error(e);
        send(e.status || 500, { ok: false, error: { message: e instanceof Failure ? e.message : 'Something went wrong.' } });
      }
    });
  };
}

const servers = {};
for (const service of Object.keys(hosts)) {
  servers[service] = http.createServer(handler(service));
}

const io = new Server(servers.chat);
const signedIn = (socket, next) => {
  const user = sessionUser(socket.handshake.headers.cookie, 'chat_session');
  if (!user) return next(new Error('You are not signed in.'));
  socket.data.userId = user.id;
  next();
};

const chat = io.of('/');
chat.use(signedIn);
chat.on('connection', (socket) => {
  const me = () => userById(socket.data.userId);
  const ownMessage = (id) => {
    for (const conversation of conversations) {
      const message = conversation.messages.find((m) => m.id === id && m.senderId === me().id);
      if (message) return { conversation, message };
    }
    return {};
  };
  socket.on('join', (conversationId) => {
    if (conversations.some((c) => c.id === conversationId && c.members.includes(me().id))) socket.join(conversationId);
  });
  socket.on('message:send', (payload) => {
    const conversation = conversations.find((c) => c.id === payload?.conversationId && c.members.includes(me().id));
    const body = String(payload?.body || '').trim();
    if (!conversation || !body) return;
    const message = { id: newId('m'), conversationId: conversation.id, body, senderId: me().id, createdAt: now() };
    conversation.messages.push(message);
    chat.to(conversation.id).emit('message:new', message);
  });
  socket.on('message:edit', (payload) => {
    const { conversation, message } = ownMessage(payload?.id);
    const body = String(payload?.body || '').trim();
    if (!message || !body) return;
    message.body = body;
    chat.to(conversation.id).emit('message:edited', { id: message.id, conversationId: conversation.id, body });
  });
  socket.on('message:delete', (payload) => {
    const { conversation, message } = ownMessage(payload?.messageId);
    if (!message) return;
    conversation.messages.splice(conversation.messages.indexOf(message), 1);
    chat.to(conversation.id).emit('message:deleted', { messageId: message.id, conversationId: conversation.id });
  });
});

const callSpace = io.of('/calls');
callSpace.use(signedIn);
callSpace.on('connection', (socket) => {
  const userId = socket.data.userId;
  const joined = new Set();
  socket.join(`user:${userId}`);
  const leave = (callId) => {
    const call = calls.get(callId);
    if (!call || !joined.delete(callId)) return;
    call.participants.delete(userId);
    socket.leave(`call:${callId}`);
    callSpace.to(`call:${callId}`).emit('call:participant-left', { callId, userId });
    if (call.participants.size === 0) calls.delete(callId);
  };
  const enter = (call) => {
    call.participants.add(userId);
    joined.add(call.id);
    socket.join(`call:${call.id}`);
  };
  const describe = ({ id, conversationId, isVideo, startedBy }) => ({ id, conversationId, isVideo, startedBy });
  socket.on('call:start', (payload, ack) => {
    const conversation = conversations.find((c) => c.id === payload?.conversationId && c.members.includes(userId));
    if (!conversation) return typeof ack === 'function' && ack({ error: { message: 'Conversation not found.' } });
    const call = { id: newId('call'), conversationId: conversation.id, isVideo: payload.isVideo === true, startedBy: userId, participants: new Set() };
    calls.set(call.id, call);
    enter(call);
    if (typeof ack === 'function') ack(describe(call));
    // The other members hear of the call, so that they can join it.
    for (const other of conversation.members.filter((m) => m !== userId)) {
      callSpace.to(`user:${other}`).emit('call:incoming', describe(call));
    }
  });
  socket.on('call:join', (payload) => {
    const call = calls.get(payload?.callId);
    const conversation = call && conversations.find((c) => c.id === call.conversationId);
    if (!conversation || !conversation.members.includes(userId) || joined.has(call.id)) return;
    socket.to(`call:${call.id}`).emit('call:participant-joined', { callId: call.id, userId });
    enter(call);
  });
  socket.on('call:signal', (payload) => {
    if (!joined.has(payload?.callId)) return;
    callSpace.to(`user:${payload.toUserId}`).emit('call:signal', { callId: payload.callId, fromUserId: userId, data: payload.data });
  });
  socket.on('call:leave', (payload) => leave(payload?.callId));
  socket.on('disconnect', () => [...joined].forEach(leave));
});

for (const [service, server] of Object.entries(servers)) {
  server.listen(port, hosts[service], () => console.log(`${service} stand-in on http://${hosts[service]}:${port}`));
}
