// Stand-in for the app's chat server, which can't be had here; not the real server. It keeps each
// request's messages in memory, answers a request's stored history over HTTP
// (GET /api/chat/<request id>) and passes socket.io events on between the sockets of one request's
// room. Start: node stubs/chat-server.js (port: the PORT setting, 3000 by default).
var http = require('http');

var histories = {};

var server = http.createServer(function (req, res) {
    var match = /^\/api\/chat\/([^\/?]*)/.exec(req.url);
    if (req.method !== 'GET' || !match) {
        res.writeHead(404);
        return res.end();
    }
    res.writeHead(200, {'Content-Type': 'application/json'});
    res.end(JSON.stringify({data: histories[decodeURIComponent(match[1])] || []}));
});

var io = require('socket.io')(server);

io.on('connection', function (socket) {
    var room = null;

    function join(requestId) {
        if (room !== null) {
            socket.leave(room);
        }
        room = String(requestId);
        socket.join(room);
    }

    socket.on('update sender', function (data) {
        join(data.request_id);
    });
    socket.on('request_id', join);
    ['send message', 'message', 'typing', 'stop typing', 'myid'].forEach(function (event) {
        socket.on(event, function (data) {
            if (event === 'send message') {
                var requestId = String(data.request_id);
                (histories[requestId] = histories[requestId] || []).push(data);
            }
            if (room !== null) {
                socket.broadcast.to(room).emit(event, data);
            }
        });
    });
});

server.listen(process.env.PORT || 3000, function () {
    console.log('chat server stand-in listening on port ' + server.address().port);
});
