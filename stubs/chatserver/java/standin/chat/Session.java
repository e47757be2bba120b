// Stand-in for the chat server, which cannot be had here: one client connection, its reader thread
// and every request the client sends, with the events they cause.
package standin.chat;

import static standin.chat.Wire.find;
import static standin.chat.Wire.findAll;
import static standin.chat.Wire.list;
import static standin.chat.Wire.num;
import static standin.chat.Wire.str;
import static standin.chat.Wire.sub;
import static standin.chat.Wire.text;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.net.ssl.SSLSocket;
import standin.chat.ChatServer.Conf;
import standin.chat.ChatServer.Contact;
import standin.chat.ChatServer.Folder;
import standin.chat.ChatServer.User;
import standin.chat.Wire.Attr;
import standin.chat.Wire.Frame;

/** A client connection. Requests run one at a time under the server's lock; events go out after the reply. */
final class Session implements Runnable {
    private static final int MAX_CONTACTS = 500;

    private final ChatServer server;
    private final SSLSocket socket;
    private final OutputStream out;
    User user;
    int capabilities;
    private String agent;
    private long build, loginTime;
    final Set<String> subscriptions = new HashSet<>();
    private final Map<String, List<User>> searches = new HashMap<>();
    /** Events (target session, frame) and sessions to close, gathered under the lock, sent after it. */
    private final List<Object[]> events = new ArrayList<>();
    private final List<Session> toClose = new ArrayList<>();
    private List<Attr> reply;

    Session(ChatServer server, SSLSocket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String command = "";
            while (!"logout".equals(command)) {
                Frame f = Wire.read(in);
                if (f.kind != Wire.REQUEST) {
                    continue;
                }
                command = f.command == null ? "" : f.command;
                byte[] answer;
                synchronized (server) {
                    reply = new ArrayList<>();
                    int code;
                    try {
                        code = handle(command, f.attrs);
                    } catch (RuntimeException e) { // a malformed request
                        e.printStackTrace();
                        reply = new ArrayList<>();
                        code = 53505;
                    }
                    reply.add(0, str("NM_A_SZ_RESULT_CODE", Integer.toString(code)));
                    answer = Wire.encode(Wire.REPLY, f.id, f.command, reply);
                }
                if (server.replyDelay > 0) {
                    Thread.sleep(server.replyDelay);
                }
                send(answer);
                flush();
            }
        } catch (IOException | InterruptedException e) {
            // end of stream, failed handshake or closed socket: the session ends
        } finally {
            synchronized (server) {
                if (user != null && user.sessions.remove(this) && user.sessions.isEmpty()) {
                    goOffline(user);
                }
                server.closed(this);
            }
            flush();
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void send(byte[] frame) {
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    private void push(Session to, String event, List<Attr> attrs) {
        try {
            events.add(new Object[] {to, Wire.encode(Wire.EVENT, 0, event, attrs)});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void flush() {
        for (Object[] e : events) {
            ((Session) e[0]).send((byte[]) e[1]);
        }
        events.clear();
        for (Session s : toClose) {
            s.close();
        }
        toClose.clear();
    }

    private int handle(String command, List<Attr> a) {
        if (user == null && !command.equals("login")) {
            return 53510;
        }
        switch (command) {
            case "login": return login(a);
            case "logout": case "ping": return 0;
            case "getcontacts": reply.add(server.contactList(user)); return 0;
            case "getprivacy": reply.add(str("nnmBlocking", user.policy.get("nnmBlocking"))); return 0;
            case "getclientsettings": reply.add(ChatServer.clientSettings(user)); return 0;
            case "getcustomstatus": reply.add(ChatServer.customStatuses(user)); return 0;
            case "setstatus": return setStatus(a);
            case "updateattribs": case "updateitem": return update(a);
            case "createcontact": return createContact(a);
            case "deletecontact": return deleteContact(a);
            case "getdetails": return getDetails(a);
            case "getstatus": return getStatus(a);
            case "notify": return subscribe(a);
            case "unsubscribe":
                for (Attr d : findAll(a, "NM_A_SZ_DN")) {
                    subscriptions.remove(String.valueOf(d.text()).toLowerCase());
                }
                return 0;
            case "createsearch": return createSearch(a);
            case "getresults": return getResults(a);
            case "createconf": return createConf(a);
            case "sendmessage": return sendMessage(a);
            case "sendtyping": return sendTyping(a);
            case "sendinvite": return sendInvite(a);
            case "joinconf": return joinConf(a);
            case "rejectconf": return rejectConf(a);
            case "leaveconf": return leaveConf(a);
            default: return 53514;
        }
    }

    // ---- session ----

    private int login(List<Attr> a) {
        if (user != null) {
            return 53581;
        }
        String id = text(a, "NM_A_SZ_USERID"), password = text(a, "NM_A_SZ_CREDENTIALS");
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            return 53574;
        }
        User u = server.byUserId(id);
        if (u == null || !u.password.equals(password)) {
            return 53577;
        }
        agent = text(a, "NM_A_SZ_USER_AGENT");
        // The administrator's policy: no access from the Android client.
        if (u.mobileDisabled && agent != null && agent.startsWith("NMAndroid")) {
            return 53602;
        }
        build = number(a, "NM_A_UD_BUILD");
        capabilities = (int) number(a, "NM_A_UD_CAPABILITIES");
        loginTime = System.currentTimeMillis() / 1000;
        boolean first = u.sessions.isEmpty();
        // The same client signing in again bumps the older session; other clients stay as devices.
        for (Session old : new ArrayList<>(u.sessions)) {
            if (Objects.equals(old.agent, agent)) {
                u.sessions.remove(old);
                push(old, "bumped", new ArrayList<>());
                toClose.add(old);
            }
        }
        user = u;
        u.sessions.add(this);
        if (first) {
            u.status = 2;
            u.text = "";
            u.autoReply = "";
        }
        reply.add(num("NM_A_UD_BUILD", ChatServer.LEVEL));
        reply.add(str("NM_A_SZ_DN", u.dn));
        List<Attr> status = new ArrayList<>();
        status.add(str("NM_A_SZ_STATUS", Integer.toString(u.status)));
        status.add(str("NM_A_SZ_STATUS_TEXT", u.text));
        reply.add(list("NM_A_FA_STATUS", status));
        reply.add(str("CN", u.id));
        reply.add(str("Given Name", u.given));
        reply.add(str("Surname", u.surname));
        reply.add(str("Full Name", u.full));
        List<Attr> devices = new ArrayList<>();
        for (Session s : u.sessions) {
            List<Attr> d = new ArrayList<>();
            d.add(num("NM_A_B_MYDEVICE", s == this ? 1 : 0));
            d.add(str("NM_A_SZ_DEVICE_NAME", "Session " + (u.sessions.indexOf(s) + 1)));
            d.add(str("NM_A_SZ_DEVICE_ADDRESS", s.socket.getInetAddress().getHostAddress()));
            d.add(str("NM_A_SZ_USER_AGENT", s.agent == null ? "" : s.agent));
            d.add(num("NM_A_UD_BUILD", s.build));
            d.add(num("NM_A_UD_DEVICE_TYPE", 1));
            d.add(num("NM_A_UD_DEVICE_LOGIN", s.loginTime));
            d.add(num("NM_A_UD_CAPABILITIES", s.capabilities));
            devices.add(list("NM_A_FA_DEVICE", d));
        }
        reply.add(list("NM_A_FA_DEVICE_LIST", devices));
        reply.add(server.contactList(u));
        reply.add(ChatServer.customStatuses(u));
        reply.add(ChatServer.clientSettings(u));
        List<Attr> conversations = new ArrayList<>();
        for (Conf c : server.conferences.values()) {
            if (c.participants.contains(u)) {
                conversations.add(ChatServer.conversation(c));
            }
        }
        reply.add(list("NM_A_FA_CONVERSATION_LIST", conversations));
        u.policy.forEach((name, value) -> reply.add(str(name, value)));
        pushStatus(u);
        // Invitations that came while the user was away.
        for (Conf c : server.conferences.values()) {
            String[] invite = c.invitees.get(u);
            if (invite != null) {
                push(this, "invite", inviteEvent(server.byDn(invite[0]), c, invite[1]));
            }
        }
        return 0;
    }

    private void goOffline(User u) {
        u.status = 1;
        u.text = "";
        pushStatus(u);
        for (Conf c : new ArrayList<>(server.conferences.values())) {
            drop(c, u);
        }
    }

    // ---- presence ----

    private List<Attr> statusEvent(User x, Session to) {
        List<Attr> e = new ArrayList<>();
        e.add(str("NM_A_SZ_DN", x.dn));
        e.add(str("NM_A_SZ_STATUS", Integer.toString(x.status)));
        e.add(str("NM_A_SZ_STATUS_TEXT", x.text));
        e.add(num("NM_A_UD_CAPABILITIES", to.user == x ? to.capabilities : ChatServer.capabilities(x)));
        return e;
    }

    /** Tells every watcher of x but this session x's presence. */
    private void pushStatus(User x) {
        for (Session s : server.watchers(x)) {
            if (s != this) {
                push(s, "status", statusEvent(x, s));
            }
        }
    }

    private int setStatus(List<Attr> a) {
        int code;
        try {
            code = Integer.parseInt(text(a, "NM_A_SZ_STATUS"));
        } catch (NumberFormatException e) {
            return 53505;
        }
        user.status = code;
        user.text = Objects.toString(text(a, "NM_A_SZ_STATUS_TEXT"), "");
        user.autoReply = Objects.toString(text(a, "NM_A_SZ_MESSAGE_BODY"), "");
        pushStatus(user);
        return 0;
    }

    private int getStatus(List<Attr> a) {
        User u = server.byDn(text(a, "NM_A_SZ_DN"));
        if (u == null) {
            return 53540;
        }
        reply.add(str("NM_A_SZ_STATUS", Integer.toString(u.status)));
        reply.add(str("NM_A_SZ_MESSAGE_BODY", u.text));
        reply.add(num("NM_A_UD_CAPABILITIES", ChatServer.capabilities(u)));
        return 0;
    }

    private int subscribe(List<Attr> a) {
        List<User> known = new ArrayList<>();
        for (Attr d : findAll(a, "NM_A_SZ_DN")) {
            User u = server.byDn(d.text());
            if (u != null) {
                subscriptions.add(u.dn);
                known.add(u);
            }
        }
        for (User u : known) {
            push(this, "status", statusEvent(u, this));
        }
        return known.isEmpty() ? 53540 : 0;
    }

    private int getDetails(List<Attr> a) {
        List<Attr> dns = findAll(a, "NM_A_SZ_DN");
        if (!dns.isEmpty()) {
            for (Attr d : dns) {
                User u = server.byDn(d.text());
                if (u != null) {
                    reply.add(list("NM_A_FA_RESULTS", ChatServer.details(u)));
                }
            }
            return reply.isEmpty() ? 53540 : 0;
        }
        String id = text(a, "NM_A_SZ_USERID");
        if (id == null) {
            return 53505;
        }
        User u = server.byUserId(id);
        if (u == null) {
            return 53517;
        }
        reply.add(list("NM_A_FA_RESULTS", ChatServer.details(u)));
        return 0;
    }

    // ---- contact list, custom statuses, client settings ----

    /** Pushes "settings" with the changed kind (1 contacts, 3 client settings, 4 custom statuses). */
    private void settingsChanged(String type) {
        for (Session s : user.sessions) {
            if (s != this) {
                List<Attr> e = new ArrayList<>();
                e.add(str("NM_A_SZ_TYPE", type));
                push(s, "settings", e);
            }
        }
    }

    private int update(List<Attr> a) {
        Attr statuses = find(a, "NM_A_FA_CUSTOM_STATUSES");
        Attr contacts = find(a, "NM_A_FA_CONTACT_LIST");
        Attr settings = find(a, "NM_A_FA_CLIENT_SETTINGS");
        if (statuses == null && contacts == null && settings == null) {
            return 53505;
        }
        if (statuses != null) {
            int code = editStatuses(statuses.list());
            if (code != 0) {
                return code;
            }
            settingsChanged("4");
        }
        if (contacts != null) {
            int code = editContactList(contacts.list());
            if (code != 0) {
                return code;
            }
            settingsChanged("1");
        }
        if (settings != null) {
            for (Attr s : settings.list()) {
                if (s.method == 2) {
                    user.settings.remove(s.name);
                } else {
                    user.settings.put(s.name, s.text());
                }
            }
            settingsChanged("3");
        }
        return 0;
    }

    /** Method 2 elements name the statuses to remove, method 5 elements the ones to add. */
    private int editStatuses(List<Attr> items) {
        List<String[]> next = new ArrayList<>(user.customStatuses);
        for (Attr s : items) {
            String name = text(s.list(), "NM_A_SZ_DISPLAY_NAME");
            if (s.method == 2 && !next.removeIf(x -> x[1].equalsIgnoreCase(name))) {
                return 53528;
            }
        }
        for (Attr s : items) {
            if (s.method != 5) {
                continue;
            }
            String name = text(s.list(), "NM_A_SZ_DISPLAY_NAME");
            if (name == null || name.isEmpty()) {
                return 53505;
            }
            for (String[] x : next) {
                if (x[1].equalsIgnoreCase(name)) {
                    return 53534;
                }
            }
            String type = text(s.list(), "NM_A_SZ_TYPE");
            next.add(new String[] {type == null ? "2" : type, name, text(s.list(), "NM_A_SZ_MESSAGE_BODY")});
        }
        user.customStatuses = next;
        return 0;
    }

    /** Applies the method 5 ("new") folder and contact elements: name, status, parent, sequence. */
    private int editContactList(List<Attr> items) {
        for (Attr e : items) {
            if (e.method != 5) {
                continue;
            }
            List<Attr> p = e.list();
            String id = text(p, "NM_A_SZ_OBJECT_ID"), name = text(p, "NM_A_SZ_DISPLAY_NAME");
            String seq = text(p, "NM_A_SZ_SEQUENCE_NUMBER");
            if ("NM_A_FA_FOLDER".equalsIgnoreCase(e.name)) {
                Folder f = user.folder(id);
                if (f == null) {
                    return 53528;
                }
                f.name = name != null ? name : f.name;
                f.status = parse(text(p, "NM_A_SZ_STATUS"), f.status);
                f.seq = parse(seq, f.seq);
            } else if ("NM_A_FA_CONTACT".equalsIgnoreCase(e.name)) {
                Contact c = user.contact(id);
                String parent = text(p, "NM_A_SZ_PARENT_ID");
                if (c == null || (parent != null && !parent.equals("0") && user.folder(parent) == null)) {
                    return 53528;
                }
                c.name = name != null ? name : c.name;
                c.parent = parent != null ? parent : c.parent;
                c.seq = parse(seq, c.seq);
            }
        }
        return 0;
    }

    private int createContact(List<Attr> a) {
        String dn = text(a, "NM_A_SZ_DN"), parent = Objects.toString(text(a, "NM_A_SZ_PARENT_ID"), "0");
        String name = text(a, "NM_A_SZ_DISPLAY_NAME");
        if (dn == null) {
            return 53505;
        }
        User who = server.byDn(dn);
        if (who == null) {
            return 53540;
        } else if (who == user) {
            return 53544;
        } else if (user.hasContact(who.dn)) {
            return 53543;
        } else if (user.contacts.size() >= MAX_CONTACTS) {
            return 53545;
        } else if (!parent.equals("0") && user.folder(parent) == null) {
            return 53528;
        }
        Contact c = ChatServer.addContact(user, parent, name == null || name.isEmpty() ? who.full : name, who.dn);
        reply.add(list("NM_A_FA_RESULTS", server.contactItem(c)));
        settingsChanged("1");
        return 0;
    }

    private int deleteContact(List<Attr> a) {
        Contact c = user.contact(text(a, "NM_A_SZ_OBJECT_ID"));
        String parent = text(a, "NM_A_SZ_PARENT_ID");
        if (c == null || (parent != null && !parent.equals(c.parent))) {
            return 53528;
        }
        user.contacts.remove(c);
        settingsChanged("1");
        return 0;
    }

    // ---- directory search ----

    private int createSearch(List<Attr> a) {
        String id = text(a, "NM_A_SZ_OBJECT_ID");
        Attr query = find(a, "NM_A_FA_SEARCH");
        if (id == null) {
            return 53505;
        } else if (query == null || query.list().isEmpty()) {
            return 53538;
        }
        List<User> hits = new ArrayList<>();
        for (User u : server.users.values()) {
            boolean all = true, any = false;
            for (Attr m : query.list()) {
                boolean hit = matches(u, m);
                all &= hit;
                any |= hit;
            }
            if (query.method == 42 ? all : any) {
                hits.add(u);
            }
        }
        searches.put(id, hits);
        return 0;
    }

    /** Method 4 equal, 17 contains, 20 ends with, otherwise (19) begins with; case ignored. */
    private static boolean matches(User u, Attr m) {
        String field;
        switch (String.valueOf(m.name).toLowerCase()) {
            case "given name": field = u.given; break;
            case "surname": field = u.surname; break;
            case "full name": field = u.full; break;
            case "cn": case "nm_a_sz_userid": field = u.id; break;
            case "nm_a_sz_dn": field = u.dn; break;
            case "internet email address": field = u.email; break;
            default: return false;
        }
        if (m.text() == null) {
            return false;
        }
        String f = field.toLowerCase(), v = m.text().toLowerCase();
        switch (m.method) {
            case 4: return f.equals(v);
            case 17: return f.contains(v);
            case 20: return f.endsWith(v);
            default: return f.startsWith(v);
        }
    }

    private int getResults(List<Attr> a) {
        List<User> hits = searches.remove(text(a, "NM_A_SZ_OBJECT_ID"));
        if (hits == null) {
            return 53537;
        }
        List<Attr> results = new ArrayList<>();
        for (User u : hits) {
            results.add(list("NM_A_FA_USER_DETAILS", ChatServer.details(u)));
        }
        reply.add(str("NM_A_SZ_STATUS", "2"));
        reply.add(list("NM_A_FA_RESULTS", results));
        return 0;
    }

    // ---- conferences ----

    private Conf conf(List<Attr> a) {
        String id = text(sub(a, "NM_A_FA_CONVERSATION"), "NM_A_SZ_OBJECT_ID");
        return id == null ? null : server.conferences.get(id);
    }

    private static List<Attr> confEvent(User who, Conf c) {
        List<Attr> e = new ArrayList<>();
        e.add(str("NM_A_SZ_DN", who.dn));
        e.add(str("NM_A_SZ_OBJECT_ID", c.id));
        e.add(str("NM_A_SZ_OBJECT_FLAGS", Integer.toString(c.flags)));
        return e;
    }

    private static List<Attr> inviteEvent(User inviter, Conf c, String text) {
        List<Attr> e = confEvent(inviter, c);
        if (text != null) {
            e.add(str("NM_A_SZ_MESSAGE_BODY", text));
        }
        return e;
    }

    /** Pushes the event to every session of each of the users but the caller's user. */
    private void toUsers(Iterable<User> users, String event, List<Attr> attrs) {
        for (User p : users) {
            for (Session s : p == user ? List.<Session>of() : p.sessions) {
                push(s, event, attrs);
            }
        }
    }

    private int createConf(List<Attr> a) {
        // Only the archive bit is kept; 2 is the client's own, and 4, 8, 0x10, 0x100 never apply.
        Conf c = new Conf(server.newConferenceId(), parse(text(a, "NM_A_SZ_OBJECT_FLAGS"), 0) & 1);
        c.participants.add(user);
        for (Attr d : findAll(a, "NM_A_SZ_DN")) {
            User u = server.byDn(d.text());
            if (u == null) {
                return 53540;
            } else if (!c.participants.contains(u)) {
                c.participants.add(u);
            }
        }
        server.conferences.put(c.id, c);
        List<Attr> conv = new ArrayList<>();
        conv.add(str("NM_A_SZ_OBJECT_ID", c.id));
        conv.add(str("NM_A_SZ_OBJECT_FLAGS", Integer.toString(c.flags)));
        reply.add(list("NM_A_FA_CONVERSATION", conv));
        return 0;
    }

    private int sendMessage(List<Attr> a) {
        Conf c = conf(a);
        if (c == null || !c.participants.contains(user)) {
            return 53547;
        }
        List<Attr> m = sub(a, "NM_A_FA_MESSAGE");
        String body = text(m, "NM_A_SZ_MESSAGE_BODY");
        Attr type = find(m, "NM_A_UD_MESSAGE_TYPE");
        if (body == null || body.isEmpty()) {
            return 53550;
        } else if (body.length() > 4096) {
            return 53549;
        }
        List<Attr> message = confEvent(user, c);
        message.add(str("NM_A_SZ_MESSAGE_BODY", body));
        message.add(num("NM_A_UD_MESSAGE_TYPE", type != null && type.value != null ? (Long) type.value : 1));
        for (User p : c.participants) {
            if (p == user) {
                continue;
            } else if (p.sessions.isEmpty()) {
                push(this, "undeliverable", confEvent(p, c));
                continue;
            }
            for (Session s : p.sessions) {
                push(s, "message", message);
            }
            // An away or busy user with an auto-reply text answers once per conference.
            if ((p.status == 3 || p.status == 4) && !p.autoReply.isEmpty() && c.autoReplied.add(p)) {
                List<Attr> r = confEvent(p, c);
                r.add(str("NM_A_SZ_MESSAGE_BODY", p.autoReply));
                r.add(str("NM_A_SZ_TARGET_DN", user.dn));
                push(this, "autoreply", r);
            }
        }
        return 0;
    }

    private int sendTyping(List<Attr> a) {
        Conf c = conf(a);
        if (c == null || !c.participants.contains(user)) {
            return 53547;
        }
        String type = text(sub(a, "NM_A_FA_CONVERSATION"), "NM_A_SZ_TYPE");
        toUsers(c.participants, "113".equals(type) ? "nottyping" : "typing", confEvent(user, c));
        return 0;
    }

    /** Every NM_A_SZ_DN is an invitee; each gets "invite", every participant one "invitenotify". */
    private int sendInvite(List<Attr> a) {
        Conf c = conf(a);
        if (c == null || !c.participants.contains(user)) {
            return 53547;
        }
        String text = text(a, "NM_A_SZ_MESSAGE_BODY");
        List<User> invited = new ArrayList<>();
        List<Attr> dns = findAll(a, "NM_A_SZ_DN");
        for (Attr d : dns) {
            User u = server.byDn(d.text());
            if (u == null) {
                return 53540;
            } else if (!c.participants.contains(u) && !invited.contains(u)) {
                invited.add(u);
            }
        }
        if (invited.isEmpty()) {
            return dns.isEmpty() ? 53505 : 53535;
        }
        for (User u : invited) {
            c.invitees.put(u, new String[] {user.dn, text});
            toUsers(List.of(u), "invite", inviteEvent(user, c, text));
            for (Session s : user.sessions) { // the inviter too
                push(s, "invitenotify", confEvent(u, c));
            }
            toUsers(c.participants, "invitenotify", confEvent(u, c));
        }
        return 0;
    }

    private int joinConf(List<Attr> a) {
        Conf c = conf(a);
        if (c == null) {
            return 53547;
        } else if (c.invitees.remove(user) != null) {
            c.participants.add(user);
            List<Attr> join = confEvent(user, c);
            join.add(str("NM_A_SZ_ACCESS_FLAGS", "3"));
            toUsers(c.participants, "join", join);
        } else if (!c.participants.contains(user)) {
            return 53547;
        }
        reply.add(ChatServer.conversation(c));
        return 0;
    }

    private int rejectConf(List<Attr> a) {
        Conf c = conf(a);
        if (c == null || !c.invitees.containsKey(user)) {
            return 53547;
        }
        drop(c, user);
        return 0;
    }

    private int leaveConf(List<Attr> a) {
        if (text(sub(a, "NM_A_FA_CONVERSATION"), "NM_A_SZ_OBJECT_ID") == null) {
            return 0; // a 1:1 conversation never created on the server
        }
        Conf c = conf(a);
        if (c == null || !c.participants.contains(user)) {
            return 53547;
        }
        drop(c, user);
        return 0;
    }

    /**
     * Takes u out of c as participant ("leave") or invitee ("reject"), and ends c once at most one
     * participant and no invitee is left ("confclosed" to the one left after a reject).
     */
    private void drop(Conf c, User u) {
        boolean invitee = c.invitees.remove(u) != null;
        if (!c.participants.remove(u) && !invitee) {
            return;
        }
        toUsers(c.participants, invitee ? "reject" : "leave", confEvent(u, c));
        if (c.participants.size() <= 1 && c.invitees.isEmpty()) {
            server.conferences.remove(c.id);
            toUsers(invitee ? c.participants : List.of(), "confclosed", confEvent(u, c));
        }
    }

    // ---- values ----

    private static long number(List<Attr> a, String name) {
        Attr x = find(a, name);
        return x != null && x.value instanceof Long ? (Long) x.value : 0;
    }

    private static int parse(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
