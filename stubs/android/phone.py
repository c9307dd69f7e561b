#!/usr/bin/env python3
"""Stand-in for an Android phone, which these machines lack.

Speaks the adb device (transport) protocol on a loopback TCP port, so that the real adb server attaches it
with `adb connect 127.0.0.1:PORT`. It serves shell:/exec: (a small fake Android shell), sync: (STAT, LIST,
SEND, RECV, QUIT) and localabstract: sockets (minicap, minitouch, *_devtools_remote).
Its storage is the folder ROOT (/data, /sdcard under it); what it was told is written to ROOT/phone.log.

    python3 phone.py PORT ROOT [ANDROID_ID]
"""
import os, re, shlex, socket, struct, sys, threading, time, zlib

CNXN, OPEN, OKAY, WRTE, CLSE = 0x4e584e43, 0x4e45504f, 0x59414b4f, 0x45545257, 0x45534c43
W, H = 720, 1280
PORT, ROOT = int(sys.argv[1]), os.path.abspath(sys.argv[2])
PROPS = {'ro.product.brand': 'StandIn', 'ro.product.model': 'StandIn', 'ro.product.manufacturer': 'StandIn',
         'ro.build.version.release': '9', 'ro.build.version.sdk': '28', 'ro.product.cpu.abi': 'x86_64',
         'ro.serialno': 'standin%d' % PORT}
lock = threading.Lock()
procs = {}  # pid -> [name, cmdline, threading.Event set when it ends]
state = {'pid': 1000, 'top': None}


def log(line):
    with lock, open(os.path.join(ROOT, 'phone.log'), 'a', encoding='utf-8') as f:
        f.write(line + '\n')


def local(p):
    return os.path.join(ROOT, p.lstrip('/'))


def settings():
    f = local('/data/system/settings.txt')
    if not os.path.exists(f):
        return {}
    return dict(l.rstrip('\n').split('=', 1) for l in open(f, encoding='utf-8') if '=' in l)


def save_settings(s):
    with open(local('/data/system/settings.txt'), 'w', encoding='utf-8') as f:
        f.writelines('%s=%s\n' % kv for kv in s.items())


def png():
    row = b'\0' + bytes((30, 120, 200)) * W
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', W, H, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * H)) + chunk(b'IEND', b''))


def start(name, cmd):
    with lock:
        state['pid'] += 1
        pid = state['pid']
        procs[pid] = [name, cmd, threading.Event()]
    return pid


def stop(pid):
    with lock:
        p = procs.pop(pid, None)
    if p:
        p[2].set()
    return p


def running(test):
    with lock:
        return [(pid, p) for pid, p in procs.items() if test(p)]


def ls(args, long):
    out = []
    for a in args:
        f = local(a)
        if not os.path.exists(f):
            out.append('ls: %s: No such file or directory' % a)
            continue
        for n in (sorted(os.listdir(f)) if os.path.isdir(f) else [None]):
            g = os.path.join(f, n) if n else f
            shown = n or a
            if long:
                st = os.stat(g)
                out.append('%s 1 root root %d %s %s' % ('drwxrwx--x' if os.path.isdir(g) else '-rwxrwxrwx', st.st_size,
                           time.strftime('%Y-%m-%d %H:%M', time.localtime(st.st_mtime)), shown))
            else:
                out.append(shown)
    return '\n'.join(out)


def ps(ef):
    if ef:
        out = ['UID            PID  PPID C STIME TTY          TIME CMD']
        out += ['u0_a50 %d 1 0 10:00:00 ? 00:00:00 %s' % (pid, p[1]) for pid, p in sorted(procs.items())]
    else:
        out = ['USER           PID  PPID     VSZ    RSS WCHAN            ADDR S NAME']
        out += ['u0_a50 %d 1 1000 100 0 0 S %s' % (pid, p[0]) for pid, p in sorted(procs.items())]
    return '\n'.join(out)


def am(a):
    if a[:2] == ['start', '-n'] and len(a) > 2:
        pkg, act = (a[2].split('/', 1) + [''])[:2]
        pids = [pid for pid, p in running(lambda p: p[0] == pkg)]
        pid = pids[0] if pids else start(pkg, pkg)
        state['top'] = (a[2], pid)
        log('am start %s pid=%d' % (a[2], pid))
        return 'Starting: Intent { cmp=%s }' % a[2]
    if a[:1] == ['force-stop'] and len(a) > 1:
        for pid, p in running(lambda p: p[0] == a[1] or p[0].startswith(a[1] + ':')):
            stop(pid)
        if state['top'] and state['top'][0].split('/')[0] == a[1]:
            state['top'] = None
        log('am force-stop ' + a[1])
        return ''
    if a[:1] == ['broadcast']:
        log('am ' + ' '.join(a))
        act = a[a.index('-a') + 1] if '-a' in a[:-1] else ''
        return 'Broadcasting: Intent { act=%s flg=0x400000 }\nBroadcast completed: result=0' % act
    return ''


def pm(a):
    if a[:1] == ['install']:
        f = a[-1]
        if len(a) < 2 or not os.path.isfile(local(f)):
            return 'Error: Unable to open file: ' + (a[-1] if len(a) > 1 else '')
        if open(local(f), 'rb').read(4) != b'PK\x03\x04':
            return 'Failure [INSTALL_FAILED_INVALID_APK]'
        log('pm install %s size=%d' % (f, os.path.getsize(local(f))))
        return 'Success'
    if a[:1] in (['uninstall'], ['clear']) and len(a) > 1:
        for pid, p in running(lambda p: p[0] == a[1] or p[0].startswith(a[1] + ':')):
            stop(pid)
        log('pm %s %s' % (a[0], a[1]))
        return 'Success'
    return ''


def setting(a):
    s = settings()
    if len(a) >= 3 and a[0] == 'get':
        return s.get(a[1] + ' ' + a[2], 'null')
    if len(a) >= 4 and a[0] == 'put':
        s[a[1] + ' ' + a[2]] = a[3]
    elif len(a) >= 3 and a[0] == 'delete':
        n = 1 if s.pop(a[1] + ' ' + a[2], None) is not None else 0
        save_settings(s)
        log('settings ' + ' '.join(a))
        return 'Deleted %d rows' % n
    else:
        return ''
    save_settings(s)
    log('settings ' + ' '.join(a))
    return ''


def dumpsys(a):
    if a == ['netstats']:
        return ('Active interfaces:\n  iface=wlan0 ident=[{type=WIFI, subType=COMBINED, networkId="standin"}]\n'
                'Active UID interfaces:\n  iface=wlan0 ident=[{type=WIFI, subType=COMBINED, networkId="standin"}]')
    if a == ['wifi']:
        # the Wi-Fi network's own proxy, as set in the phone's Wi-Fi settings: HOST:PORT in /data/misc/wifi/proxy
        f = local('/data/misc/wifi/proxy')
        host, _, port = open(f, encoding='utf-8').read().strip().rpartition(':') if os.path.exists(f) else ('', '', '')
        if host and port not in ('', '0'):
            return 'Wi-Fi is enabled\nProxy settings: STATIC\nHttpProxy: [%s] %s xl\n' % (host, port)
        return 'Wi-Fi is enabled\nProxy settings: NONE\n'
    if a[:1] == ['activity']:
        top = state['top']
        return 'TASK standin id=1\n  ACTIVITY %s 1a2b3c pid=%d' % top if top else ''
    return ''


def binary(argv, cmd, env):
    """a pushed minicap / minitouch, run by its path; minicap links minicap.so from LD_LIBRARY_PATH"""
    if '/' not in argv[0] or not os.path.isfile(local(argv[0])):
        return '/system/bin/sh: %s: not found' % argv[0]
    if cmd.startswith('minicap') and not os.path.isfile(local(env.get('LD_LIBRARY_PATH', '/system/lib') + '/minicap.so')):
        return 'CANNOT LINK EXECUTABLE "%s": library "minicap.so" not found' % argv[0]
    if '-t' in argv:
        return 'PID: 0\nINFO: Using projection %s\nOK' % (argv[argv.index('-P') + 1] if '-P' in argv[:-1] else '')
    pid = start(argv[0], ' '.join(argv))
    log('run %s pid=%d' % (cmd, pid))
    return pid


def run(argv, st):
    env = {}
    while argv and re.match(r'^[A-Za-z_]\w*=', argv[0]):
        k, _, env[k] = argv[0].partition('=')
        argv = argv[1:]
    if not argv:
        return ''
    cmd, a = os.path.basename(argv[0]), argv[1:]
    if cmd.startswith('minicap') or cmd.startswith('minitouch'):
        return binary(argv, cmd, env)
    if cmd == 'getprop':
        return PROPS.get(a[0], '') if a else '\n'.join('[%s]: [%s]' % kv for kv in PROPS.items())
    if cmd == 'settings':
        return setting(a)
    if cmd == 'wm' and a == ['size']:
        return 'Physical size: %dx%d' % (W, H)
    if cmd == 'echo':
        return ' '.join(a)
    if cmd == 'cat':
        return b''.join(open(local(f), 'rb').read() if os.path.isfile(local(f)) else
                        ('cat: %s: No such file or directory\n' % f).encode('utf-8') for f in a)
    if cmd in ('ls', 'll'):
        return ls([x for x in a if not x.startswith('-')], cmd == 'll' or '-l' in a)
    if cmd == 'mkdir':
        out = []
        for d in (x for x in a if not x.startswith('-')):
            if os.path.exists(local(d)) and '-p' not in a:
                out.append("mkdir: '%s': File exists" % d)
            elif not os.path.isdir(os.path.dirname(local(d).rstrip('/'))) and '-p' not in a:
                out.append("mkdir: '%s': No such file or directory" % d)
            else:
                os.makedirs(local(d), exist_ok=True)
        return '\n'.join(out)
    if cmd in ('rm', 'touch', 'chmod'):
        out = []
        for f in (x for x in a[1 if cmd == 'chmod' else 0:] if not x.startswith('-')):
            if cmd == 'touch':
                open(local(f), 'a').close()
            elif not os.path.exists(local(f)):
                out.append('%s: %s: No such file or directory' % (cmd, f))
            elif cmd == 'rm':
                os.remove(local(f)) if os.path.isfile(local(f)) else __import__('shutil').rmtree(local(f))
            else:
                log('chmod %s %s' % (a[0], f))
        return '\n'.join(out)
    if cmd == 'ps':
        return ps('-ef' in a)
    if cmd == 'kill':
        pids = [x for x in a if x.isdigit()]
        return '\n'.join('' if stop(int(p)) else 'kill: %s: No such process' % p for p in pids).strip()
    if cmd == 'am':
        return am(a)
    if cmd == 'pm':
        return pm(a)
    if cmd == 'input':
        log('input ' + ' '.join(a))
        return ''
    if cmd == 'dumpsys':
        return dumpsys(a)
    if cmd == 'screencap':
        files = [x for x in a if not x.startswith('-')]
        if not files:
            return png()
        open(local(files[0]), 'wb').write(png())
        return ''
    if cmd == 'uiautomator' and a[:1] == ['dump']:
        f = ([x for x in a[1:] if not x.startswith('-')] or ['/sdcard/window_dump.xml'])[0]
        pkg = state['top'][0].split('/')[0] if state['top'] else 'com.android.launcher'
        with open(local(f), 'w', encoding='utf-8') as out:
            out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">"
                      '<node index="0" text="" resource-id="" class="android.widget.FrameLayout" package="%s" '
                      'content-desc="" clickable="false" enabled="true" bounds="[0,0][%d,%d]" /></hierarchy>'
                      % (pkg, W, H))
        return 'UI hierchary dumped to: ' + f
    return ''


def grep(text, a):
    after, pat, i = 0, None, 0
    while i < len(a):
        if a[i] == '-A' and i + 1 < len(a):
            after, i = int(a[i + 1]), i + 2
            continue
        if pat is None and not a[i].startswith('-'):
            pat = a[i]
        i += 1
    lines, out, left = text.split('\n'), [], 0
    for l in lines:
        if pat is not None and pat in l:
            out.append(l)
            left = after
        elif left > 0:
            out.append(l)
            left -= 1
    return '\n'.join(out)


def shell(line, st):
    """runs one command line; answers bytes, or a pid for a program that keeps running"""
    log('$ ' + line)
    try:
        lex = shlex.shlex(line, posix=True, punctuation_chars='|')
        lex.whitespace_split = True
        toks = list(lex)
    except ValueError:
        return b'/system/bin/sh: syntax error: unterminated quoted string\n'
    segs, cur = [], []
    for t in toks:
        if set(t) == {'|'}:
            segs.append(cur)
            cur = []
        else:
            cur.append(t)
    segs.append(cur)
    out = run(segs[0], st)
    if isinstance(out, int):
        return out
    for seg in segs[1:]:
        if seg and seg[0] == 'grep':
            out = grep(out if isinstance(out, str) else out.decode('utf-8', 'replace'), seg[1:])
    if isinstance(out, str):
        out = (out + '\n' if out else '').encode('utf-8')
    return out


class Stream:
    def __init__(s, conn, lid, rid):
        s.conn, s.lid, s.rid, s.buf, s.cv, s.shut, s.ready = conn, lid, rid, bytearray(), threading.Condition(), False, True

    def feed(s, data):
        with s.cv:
            s.buf += data
            s.cv.notify_all()

    def event(s, ready=False, shut=False):
        with s.cv:
            s.ready, s.shut = s.ready or ready, s.shut or shut
            s.cv.notify_all()

    def write(s, data):
        for i in range(0, len(data), s.conn.maxdata):
            with s.cv:
                while not s.ready and not s.shut:
                    s.cv.wait()
                if s.shut:
                    return False
                s.ready = False
            s.conn.send(WRTE, s.lid, s.rid, data[i:i + s.conn.maxdata])
        return True

    def read(s, n, wait=None):
        with s.cv:
            s.cv.wait_for(lambda: len(s.buf) >= n or s.shut or (wait is not None and wait.is_set()), timeout=None)
            if len(s.buf) < n:
                return None
            d = bytes(s.buf[:n])
            del s.buf[:n]
            return d

    def close(s):
        with s.cv:
            s.cv.wait_for(lambda: s.ready or s.shut, timeout=5)
            if s.shut:
                return
            s.shut = True
        s.conn.streams.pop(s.lid, None)
        s.conn.send(CLSE, s.lid, s.rid)


def sync(st):
    while True:
        h = st.read(8)
        if h is None or h[:4] == b'QUIT':
            return
        n = struct.unpack('<I', h[4:])[0]
        path = st.read(n).decode('utf-8')
        f = local(path)
        if h[:4] == b'STAT':
            s = os.stat(f) if os.path.exists(f) else None
            st.write(b'STAT' + struct.pack('<3I', (0o40755 if os.path.isdir(f) else 0o100644) if s else 0,
                                           s.st_size if s else 0, int(s.st_mtime) if s else 0))
        elif h[:4] == b'LIST':
            for name in sorted(os.listdir(f)) if os.path.isdir(f) else []:
                s = os.stat(os.path.join(f, name))
                b = name.encode('utf-8')
                st.write(b'DENT' + struct.pack('<4I', s.st_mode, s.st_size, int(s.st_mtime), len(b)) + b)
            st.write(b'DONE' + bytes(16))
        elif h[:4] == b'RECV':
            if not os.path.isfile(f):
                msg = b'No such file or directory'
                st.write(b'FAIL' + struct.pack('<I', len(msg)) + msg)
                continue
            data = open(f, 'rb').read()
            for i in range(0, len(data), 65536):
                st.write(b'DATA' + struct.pack('<I', len(data[i:i + 65536])) + data[i:i + 65536])
            st.write(b'DONE' + bytes(4))
            log('pull ' + path)
        elif h[:4] == b'SEND':
            path = path.rsplit(',', 1)[0]
            data = bytearray()
            while True:
                h = st.read(8)
                if h is None:
                    return
                n = struct.unpack('<I', h[4:])[0]
                if h[:4] != b'DATA':
                    break
                data += st.read(n)
            os.makedirs(os.path.dirname(local(path)), exist_ok=True)
            open(local(path), 'wb').write(data)
            log('push %s size=%d' % (path, len(data)))
            st.write(b'OKAY' + bytes(4))


def serve(conn, st, service):
    kind, _, arg = service.partition(':')
    if kind in ('shell', 'exec'):
        conn.send(OKAY, st.lid, st.rid)
        out = shell(arg, st) if arg.strip() else b''
        if isinstance(out, int):  # a program that runs until killed or its stream is closed
            ev = procs[out][2]
            while not ev.is_set() and not st.shut:
                ev.wait(0.2)
            stop(out)
        else:
            st.write(out)
    elif kind == 'sync':
        conn.send(OKAY, st.lid, st.rid)
        sync(st)
    elif kind == 'localabstract':
        name = arg.split('_')[0] if arg.startswith('minicap') or arg.startswith('minitouch') else arg
        found = running(lambda p: os.path.basename(p[0]).startswith(name)) if name in ('minicap', 'minitouch') else \
            running(lambda p: 'chrome' in p[0]) if arg == 'chrome_devtools_remote' else \
            [(pid, p) for pid, p in running(lambda p: True) if arg == 'webview_devtools_remote_%d' % pid]
        if not found:
            return refuse(conn, st)
        conn.send(OKAY, st.lid, st.rid)
        log('socket ' + arg)
        pid, ev = found[0][0], found[0][1][2]
        if name == 'minicap':
            st.write(struct.pack('<BBIIIIIBB', 1, 24, pid, W, H, W, H, 0, 0))
        if name == 'minitouch':
            st.write(b'v 1\n^ 10 %d %d 255\n$ %d\n' % (W - 1, H - 1, pid))
        line = b''
        while not ev.is_set():
            c = st.read(1, ev)
            if c is None:
                break
            if c == b'\n':
                if name == 'minitouch':
                    log('minitouch ' + line.decode())
                line = b''
            else:
                line += c
    else:
        return refuse(conn, st)
    st.close()


def refuse(conn, st):
    st.event(shut=True)
    conn.streams.pop(st.lid, None)
    conn.send(CLSE, 0, st.rid)


def serve_safe(conn, st, service):
    try:
        serve(conn, st, service)
    except Exception as e:  # a command it cannot do: say so, and end the stream
        log('error %s: %r' % (service, e))
        st.close()


class Conn:
    def __init__(s, sock):
        s.sock, s.wlock, s.streams, s.next, s.maxdata = sock, threading.Lock(), {}, 1, 4096

    def send(s, cmd, a0, a1, data=b''):
        with s.wlock:
            s.sock.sendall(struct.pack('<6I', cmd, a0, a1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff) + data)

    def recv(s, n):
        b = b''
        while len(b) < n:
            c = s.sock.recv(n - len(b))
            if not c:
                raise EOFError
            b += c
        return b

    def loop(s):
        try:
            while True:
                cmd, a0, a1, n, _, _ = struct.unpack('<6I', s.recv(24))
                data = s.recv(n)
                if cmd == CNXN:
                    s.maxdata = min(a1, 256 * 1024)
                    banner = 'device::' + ''.join('%s=%s;' % (k, PROPS[k]) for k in ('ro.product.model',)) \
                             + 'ro.product.name=standin;ro.product.device=standin;features=\0'
                    s.send(CNXN, 0x01000001, 256 * 1024, banner.encode())
                elif cmd == OPEN:
                    lid, s.next = s.next, s.next + 1
                    st = s.streams[lid] = Stream(s, lid, a0)
                    threading.Thread(target=serve_safe, args=(s, st, data.rstrip(b'\0').decode('utf-8', 'replace')),
                                     daemon=True).start()
                elif cmd in (OKAY, WRTE, CLSE) and a1 in s.streams:
                    st = s.streams[a1]
                    if cmd == WRTE:
                        st.feed(data)
                        s.send(OKAY, a1, a0)
                    elif cmd == OKAY:
                        st.event(ready=True)
                    else:
                        s.streams.pop(a1, None)
                        st.event(shut=True)
        except (EOFError, OSError):
            pass
        for st in list(s.streams.values()):
            st.event(shut=True)
        s.sock.close()


def main():
    for d in ('data/system', 'sdcard'):
        os.makedirs(local(d), exist_ok=True)
    s = settings()
    s.setdefault('secure android_id', sys.argv[3] if len(sys.argv) > 3 else '%016x' % (0x5a00000000 + PORT))
    save_settings(s)
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(('127.0.0.1', PORT))
    srv.listen(8)
    print('listening', PORT, flush=True)
    while True:
        c, _ = srv.accept()
        threading.Thread(target=Conn(c).loop, daemon=True).start()


if __name__ == '__main__':
    main()
