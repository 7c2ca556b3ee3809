// Stand-in for the app's chat backend, which is not part of this code and can't be had.
// socket.io on 127.0.0.1:3030 and plain HTTP (the dialog list and the uploaded files) on
// 127.0.0.1:8080. State lives in memory, seeded from seed.json at every start; every answer is
// computed from that state and from what the app sends.
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const users = seed.users;
const dialogs = seed.dialogs;
const messages = seed.messages;
const blocks = seed.blocks;
const blockedWords = seed.blocked_words;
const cleared = {}; // userid -> group_id -> the last msg_id that user cleared
const online = {}; // userid -> number of connected sockets
const avatarDir = path.join(__dirname, 'public', 'uploads', 'user', 'small');
const messageDir = path.join(__dirname, 'uploads', 'message');
let nextId = 1000;

fs.mkdirSync(messageDir, { recursive: true });

function now() {
  return new Date().toISOString().slice(0, 19).replace('T', ' ');
}

function user(id) {
  return users.find((u) => u.userid === String(id));
}

function dialog(id) {
  return dialogs.find((d) => d.group_id === String(id));
}

function ids(list) {
  return String(list || '').split(',').map((s) => s.trim()).filter((s) => s !== '');
}

function blockBetween(a, b) {
  return blocks.find((k) => (k.userid === a && k.block_userid === b) || (k.userid === b && k.block_userid === a));
}

function dialogMessages(groupId) {
  return messages.filter((m) => m.group_id === groupId);
}

function publicMessage(m) {
  const { read_by, ...rest } = m;
  return { ...rest, sendername: user(m.senderid).name };
}

function contact(u, forUser) {
  const block = blockBetween(u.userid, String(forUser));
  return { userid: u.userid, name: u.name, image: u.image, blockid: block ? block.blockid : null };
}

// A dialog as the app reads it (DialogData), seen by the user forUser.
function dialogView(d, forUser) {
  const list = dialogMessages(d.group_id);
  const last = list[list.length - 1];
  const sender = user(last ? last.senderid : d.creator);
  const view = {
    group_id: d.group_id, type: d.type, dialog_name: d.dialog_name, dialog_desc: d.dialog_desc,
    dialog_image: d.dialog_image, user_id: d.members.join(','),
    sender_id: sender.userid, sender_name: sender.name, sender_image: sender.image, sender_lastseen: sender.lastseen,
    receiver_id: '', receiver_name: '', receiver_image: '', receiver_lastseen: '',
    blockid: null, blk_userid: null,
    message: last ? last.message : '', lastmsg_date: last ? last.created : d.created,
    readcount: String(list.filter((m) => m.senderid !== forUser && !m.read_by.includes(forUser)).length),
  };
  if (d.type === '0') {
    const receiver = user(d.members.find((id) => id !== sender.userid));
    Object.assign(view, {
      receiver_id: receiver.userid, receiver_name: receiver.name,
      receiver_image: receiver.image, receiver_lastseen: receiver.lastseen,
    });
    const block = blockBetween(d.members[0], d.members[1]);
    if (block) {
      view.blockid = block.blockid;
      view.blk_userid = block.userid;
    }
  }
  return view;
}

function storeMessage(data, groupId) {
  const m = {
    msg_id: String(nextId++), senderid: String(data.senderid), receiverid: String(data.receiverid || '0'),
    group_id: groupId, message: data.message || '', created: now(), message_type: data.message_type,
    localpath: data.localpath || '', read_by: [String(data.senderid)],
  };
  if (data.msg_data) {
    const name = m.msg_id + (m.message_type === 'video' ? '.mp4' : '.jpg');
    fs.writeFileSync(path.join(messageDir, name), data.msg_data);
    m.message = name;
  }
  messages.push(m);
  return m;
}

// The one-to-one dialog of the two users, created when they have none.
function requestDialog(data, socket) {
  const a = String(data.senderid);
  const b = String(data.receiverid);
  let d = dialogs.find((x) => x.type === '0' && x.members.includes(a) && x.members.includes(b));
  if (!d) {
    d = {
      group_id: String(nextId++), type: '0', dialog_name: data.dialogname || '', dialog_desc: '',
      dialog_image: '', members: [a, b], creator: a, created: now(),
    };
    dialogs.push(d);
  }
  storeMessage(data, d.group_id);
  socket.emit('dialogcreated', dialogView(d, a));
}

function toOtherMembers(groupId, userid, ...args) {
  const d = dialog(groupId);
  if (d) {
    d.members.filter((id) => id !== String(userid)).forEach((id) => io.to('user:' + id).emit(...args));
  }
}

const chat = http.createServer();
const io = new Server(chat, { maxHttpBufferSize: 1e8 });

io.on('connection', (socket) => {
  const userid = String(socket.handshake.query.userid || '');
  const groupId = socket.handshake.query.group_id;
  online[userid] = (online[userid] || 0) + 1;
  socket.join('user:' + userid);
  const list = {};
  Object.keys(online).forEach((id) => { list[id] = true; });
  socket.emit('connecteduserlist', list);
  socket.broadcast.emit('connectchat', userid);

  if (groupId && dialog(groupId)) {
    socket.join('dialog:' + groupId);
    const shown = dialogMessages(String(groupId)).filter((m) => Number(m.msg_id) > ((cleared[userid] || {})[groupId] || 0));
    dialogMessages(String(groupId)).forEach((m) => { if (!m.read_by.includes(userid)) m.read_by.push(userid); });
    socket.emit('dialogmessages', shown.map(publicMessage));
  }

  socket.on('disconnect', () => {
    online[userid] -= 1;
    if (online[userid] === 0) {
      delete online[userid];
      const u = user(userid);
      if (u) {
        u.lastseen = now();
        socket.broadcast.emit('disconnectchat', userid, u.lastseen);
      }
    }
  });

  socket.on('getdialogdetail', (id) => {
    const d = dialog(id);
    if (d) socket.emit('dialogdetail', dialogView(d, userid));
  });

  socket.on('getgroupusers', (data) => {
    const members = ids(data.userids).filter((id) => id !== String(data.userid)).map(user).filter(Boolean);
    socket.emit('getgroupusers', members.map((u) => contact(u, data.userid)));
  });

  socket.on('blockedwords', () => socket.emit('blockedwords', blockedWords));

  socket.on('conatctList', (id) => {
    socket.emit('conatctList', users.filter((u) => u.userid !== String(id)).map((u) => contact(u, id)));
  });

  const relay = (data) => {
    const m = storeMessage(data, String(data.group_id));
    io.to('dialog:' + m.group_id).emit('messagereceived', publicMessage(m));
  };
  socket.on('sendmessage', relay);
  socket.on('sendimage', relay);

  socket.on('sendrequest', (data) => requestDialog(data, socket));
  socket.on('sendrequest1', (data) => requestDialog(data, socket));

  socket.on('messageread', (data) => {
    const m = messages.find((x) => x.msg_id === String(data.msg_id));
    if (m && !m.read_by.includes(String(data.userid))) m.read_by.push(String(data.userid));
  });

  socket.on('starttyping', (data) => {
    toOtherMembers(data.group_id, data.user_id, 'starttyping', data.username, data.group_id, data.user_id);
  });
  socket.on('stoptyping', (data) => {
    toOtherMembers(data.group_id, data.user_id, 'stoptyping', '', data.group_id, data.user_id);
  });

  // The dialog's new block state, to everyone who has it open.
  const sendDetail = (groupId) => {
    const d = dialog(groupId);
    if (d) io.to('dialog:' + d.group_id).emit('dialogdetail', dialogView(d, userid));
  };

  socket.on('blockuser', (data) => {
    blocks.push({ blockid: String(nextId++), userid: String(data.userid), block_userid: String(data.block_userid) });
    sendDetail(data.group_id);
  });
  socket.on('unblockuser', (data) => {
    const i = blocks.findIndex((k) => k.blockid === String(data.blockid));
    if (i >= 0) blocks.splice(i, 1);
    sendDetail(data.group_id);
  });

  socket.on('clearchat', (data) => {
    cleared[data.user_id] = cleared[data.user_id] || {};
    cleared[data.user_id][data.group_id] = Number(data.last_msgid);
    socket.emit('chatclear');
  });

  socket.on('leavegroup', (data) => {
    dialog(data.group_id).members = ids(data.usersid);
  });

  socket.on('updatedialog', (data) => {
    const d = dialog(data.group_id);
    if (data.usersid !== undefined) d.members = [...new Set(ids(data.usersid))];
    if (data.dialog_name !== undefined) d.dialog_name = data.dialog_name;
    if (data.dialog_desc !== undefined) d.dialog_desc = data.dialog_desc;
  });
});

const web = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const send = (status, type, body) => {
    res.writeHead(status, { 'Content-Type': type });
    res.end(body);
  };
  if (url.pathname === '/api/dialogs') {
    const id = url.searchParams.get('userid') || '';
    if (!user(id)) {
      send(200, 'application/json', JSON.stringify({ response_status: 'failed', response_msg: 'No user with id ' + id }));
      return;
    }
    const list = dialogs.filter((d) => d.members.includes(id)).map((d) => dialogView(d, id))
      .sort((a, b) => b.lastmsg_date.localeCompare(a.lastmsg_date));
    send(200, 'application/json', JSON.stringify({ response_status: 'success', response_msg: '', response_data: list }));
    return;
  }
  const file = url.pathname.match(/^\/public\/uploads\/(user\/small|message)\/([^/]+)$/);
  const full = file && path.join(file[1] === 'message' ? messageDir : avatarDir, path.basename(file[2]));
  if (full && fs.existsSync(full)) {
    send(200, full.endsWith('.png') ? 'image/png' : full.endsWith('.mp4') ? 'video/mp4' : 'image/jpeg', fs.readFileSync(full));
  } else {
    send(404, 'text/plain', 'Not found');
  }
});

chat.listen(3030, '127.0.0.1', () => {
  web.listen(8080, '127.0.0.1', () => console.log('chat server stand-in listening on 3030 and 8080'));
});
