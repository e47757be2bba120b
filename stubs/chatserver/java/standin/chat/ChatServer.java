// Stand-in for the chat server, which cannot be had here: a small working server on 127.0.0.1 over
// TLS, speaking the client's wire protocol, with its users from users.txt beside it.
package standin.chat;

import static standin.chat.Wire.list;
import static standin.chat.Wire.num;
import static standin.chat.Wire.str;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import standin.chat.Wire.Attr;

/**
 * The stand-in chat server. Start it with {@link #start(int)} (port 0 picks a free one), read
 * {@link #getPort()}, pin {@link #certificate()}, and {@link #stop()} it when done.
 */
public final class ChatServer {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    /** Protocol level sent in the login reply; 4 or more selects the nested joinconf reply. */
    static final int LEVEL = 5;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Conf> conferences = new HashMap<>();
    private final Set<Session> connections = new LinkedHashSet<>();
    private final SSLServerSocket listener;
    private final SecureRandom random = new SecureRandom();
    volatile long replyDelay;

    /** A user of users.txt and the state the server keeps for it. */
    static final class User {
        final String id, password, dn, given, surname, full, email;
        int status = 1;
        String text = "", autoReply = "";
        boolean mobileDisabled;
        /** The administrator's flags the app reads, sent at sign-in (nnmBlocking also by getprivacy). */
        final Map<String, String> policy = new LinkedHashMap<>(Map.of("nnmQuery", "1",
                "nnmPasswordRemember", "1", "nnmPersonalHistory", "1", "nnmArchive", "0", "nnmBlocking", "0"));
        final List<Folder> folders = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
        List<String[]> customStatuses = new ArrayList<>(); // {type, name, message body}
        final Map<String, String> settings = new LinkedHashMap<>();
        final List<Session> sessions = new ArrayList<>();
        private int lastObjectId;

        User(String[] f) {
            id = f[1];
            password = f[2];
            dn = f[3].toLowerCase();
            given = f[4];
            surname = f[5];
            full = f[6];
            email = f[7];
        }

        String newObjectId() {
            return Integer.toString(++lastObjectId);
        }

        Folder folder(String id) {
            return folders.stream().filter(f -> f.id.equals(id)).findFirst().orElse(null);
        }

        Contact contact(String id) {
            return contacts.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
        }

        boolean hasContact(String dn) {
            return contacts.stream().anyMatch(c -> c.dn.equals(dn));
        }
    }

    static final class Folder {
        String id, name;
        int seq, status;
    }

    static final class Contact {
        String id, parent, name, dn;
        int seq;
    }

    /** A conference: flags, participants in order, and invitees with {inviter DN, invite text}. */
    static final class Conf {
        final String id;
        final int flags;
        final List<User> participants = new ArrayList<>();
        final Map<User, String[]> invitees = new LinkedHashMap<>();
        final Set<User> autoReplied = new HashSet<>();

        Conf(String id, int flags) {
            this.id = id;
            this.flags = flags;
        }
    }

    private ChatServer(int port) throws IOException, GeneralSecurityException {
        loadUsers();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        listener = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        listener.setNeedClientAuth(false);
        listener.setWantClientAuth(false);
    }

    /** Binds 127.0.0.1:port (0 = any free port) and accepts sessions on a daemon thread. */
    public static ChatServer start(int port) throws IOException, GeneralSecurityException {
        ChatServer server = new ChatServer(port);
        Thread t = new Thread(server::acceptLoop, "standin-chat-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** The server's self-signed certificate (SAN IP:127.0.0.1, DNS:localhost), for pinning. */
    public static X509Certificate certificate() {
        try {
            return (X509Certificate) keyStore().getCertificate("standin");
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds every reply this long before it is written (events are not held); 0 = none. */
    public void setReplyDelay(long millis) {
        replyDelay = millis;
    }

    /** Closes the listener and every connection. */
    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<>(connections);
        }
        for (Session s : open) {
            s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8300"));
        ChatServer server = start(port);
        System.out.println("Stand-in chat server on 127.0.0.1:" + server.getPort() + " (TLS, self-signed)");
        for (User u : server.users.values()) {
            System.out.println("  user " + u.id + " / " + u.password + "  " + u.dn + "  (" + u.full + ")");
        }
        Thread.currentThread().join();
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = ChatServer.class.getResourceAsStream("server.p12")) {
            ks.load(in, STORE_PASSWORD);
        }
        return ks;
    }

    private void loadUsers() throws IOException {
        Map<String, User> byId = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                ChatServer.class.getResourceAsStream("users.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                User u = byId.get(f[1]);
                switch (f[0]) {
                    case "user":
                        u = new User(f);
                        byId.put(u.id, u);
                        users.put(u.dn, u);
                        break;
                    case "folder":
                        Folder folder = new Folder();
                        folder.id = u.newObjectId();
                        folder.seq = u.folders.size() + 1;
                        folder.name = f[2];
                        u.folders.add(folder);
                        break;
                    case "contact":
                        Folder in = null;
                        for (Folder x : u.folders) {
                            if (x.name.equals(f[2])) {
                                in = x;
                            }
                        }
                        User who = byId.get(f[3]);
                        addContact(u, in.id, who.full, who.dn);
                        break;
                    case "status":
                        u.customStatuses.add(new String[] {f[2], f[3], f[4]});
                        break;
                    case "setting":
                        u.settings.put(f[2], f[3]);
                        break;
                    case "nomobile":
                        u.mobileDisabled = true;
                        break;
                    case "policy":
                        if (u.policy.replace(f[2], f[3]) == null) {
                            throw new IOException("users.txt: " + line);
                        }
                        break;
                    default:
                        throw new IOException("users.txt: " + line);
                }
            }
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Session session = new Session(this, (SSLSocket) s);
                synchronized (this) {
                    connections.add(session);
                }
                Thread t = new Thread(session, "standin-chat-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // listener closed, or one failed accept
            }
        }
    }

    synchronized void closed(Session s) {
        connections.remove(s);
    }

    // ---- state helpers; callers hold the server's lock ----

    User byDn(String dn) {
        return dn == null ? null : users.get(dn.toLowerCase());
    }

    /** By user id (an "@domain" suffix is dropped) or by DN, ignoring case. */
    User byUserId(String id) {
        if (id == null) {
            return null;
        }
        if (id.contains("=")) {
            return byDn(id);
        }
        int at = id.indexOf('@');
        String plain = at > 0 ? id.substring(0, at) : id;
        for (User u : users.values()) {
            if (u.id.equalsIgnoreCase(plain)) {
                return u;
            }
        }
        return null;
    }

    static Contact addContact(User owner, String parent, String name, String dn) {
        Contact c = new Contact();
        c.id = owner.newObjectId();
        c.parent = parent;
        c.name = name;
        c.dn = dn;
        c.seq = owner.contacts.size() + 1;
        owner.contacts.add(c);
        return c;
    }

    static int capabilities(User u) {
        int caps = 0;
        for (Session s : u.sessions) {
            caps |= s.capabilities;
        }
        return caps;
    }

    /** A user's details as the client reads them, with the user's presence. */
    static List<Attr> details(User u) {
        List<Attr> d = new ArrayList<>();
        d.add(str("NM_A_SZ_DN", u.dn));
        d.add(str("CN", u.id));
        d.add(str("Given Name", u.given));
        d.add(str("Surname", u.surname));
        d.add(str("Full Name", u.full));
        List<Attr> display = new ArrayList<>();
        display.add(str("Internet EMail Address", u.email));
        d.add(list("NM_A_FA_INFO_DISPLAY_ARRAY", display));
        d.add(str("NM_A_SZ_STATUS", Integer.toString(u.status)));
        d.add(str("NM_A_SZ_MESSAGE_BODY", u.text));
        d.add(num("NM_A_UD_CAPABILITIES", capabilities(u)));
        return d;
    }

    static Attr folderItem(Folder f, int method) {
        List<Attr> p = new ArrayList<>();
        p.add(str("NM_A_SZ_OBJECT_ID", f.id));
        p.add(str("NM_A_SZ_PARENT_ID", "0"));
        p.add(str("NM_A_SZ_SEQUENCE_NUMBER", Integer.toString(f.seq)));
        p.add(str("NM_A_SZ_DISPLAY_NAME", f.name));
        p.add(str("NM_A_SZ_STATUS", Integer.toString(f.status)));
        p.add(str("NM_A_SZ_TYPE", "1"));
        return list("NM_A_FA_FOLDER", method, p);
    }

    List<Attr> contactItem(Contact c) {
        List<Attr> p = new ArrayList<>();
        p.add(str("NM_A_SZ_OBJECT_ID", c.id));
        p.add(str("NM_A_SZ_PARENT_ID", c.parent));
        p.add(str("NM_A_SZ_SEQUENCE_NUMBER", Integer.toString(c.seq)));
        p.add(str("NM_A_SZ_DISPLAY_NAME", c.name));
        p.add(str("NM_A_SZ_DN", c.dn));
        p.add(str("NM_A_SZ_TYPE", "0"));
        p.add(list("NM_A_FA_USER_DETAILS", details(byDn(c.dn))));
        return p;
    }

    /** NM_A_FA_CONTACT_LIST: every folder first, then every contact. */
    Attr contactList(User u) {
        List<Attr> items = new ArrayList<>();
        for (Folder f : u.folders) {
            items.add(folderItem(f, 0));
        }
        for (Contact c : u.contacts) {
            items.add(list("NM_A_FA_CONTACT", contactItem(c)));
        }
        return list("NM_A_FA_CONTACT_LIST", items);
    }

    static Attr customStatuses(User u) {
        List<Attr> items = new ArrayList<>();
        for (String[] s : u.customStatuses) {
            List<Attr> p = new ArrayList<>();
            p.add(str("NM_A_SZ_TYPE", s[0]));
            p.add(str("NM_A_SZ_DISPLAY_NAME", s[1]));
            if (s[2] != null) {
                p.add(str("NM_A_SZ_MESSAGE_BODY", s[2]));
            }
            items.add(list("NM_A_FA_STATUS", p));
        }
        return list("NM_A_FA_CUSTOM_STATUSES", items);
    }

    static Attr clientSettings(User u) {
        List<Attr> items = new ArrayList<>();
        u.settings.forEach((k, v) -> items.add(str(k, v)));
        return list("NM_A_FA_CLIENT_SETTINGS", items);
    }

    /** The conference as the login reply and joinconf carry it. */
    static Attr conversation(Conf c) {
        List<Attr> parts = new ArrayList<>();
        for (User u : c.participants) {
            List<Attr> p = new ArrayList<>();
            p.add(str("NM_A_SZ_DN", u.dn));
            p.add(str("NM_A_SZ_ACCESS_FLAGS", "3"));
            parts.add(list("NM_A_FA_CONTACT", p));
        }
        List<Attr> invites = new ArrayList<>();
        for (User u : c.invitees.keySet()) {
            List<Attr> p = new ArrayList<>();
            p.add(str("NM_A_SZ_DN", u.dn));
            invites.add(list("NM_A_FA_CONTACT", p));
        }
        List<Attr> conv = new ArrayList<>();
        conv.add(str("NM_A_SZ_OBJECT_ID", c.id));
        conv.add(str("NM_A_SZ_OBJECT_FLAGS", Integer.toString(c.flags)));
        conv.add(list("NM_A_FA_PARTICIPANTS", parts));
        conv.add(list("NM_A_FA_INVITES", invites));
        return list("NM_A_FA_CONVERSATION", conv);
    }

    /** "[XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXX-0000]", 38 characters. */
    String newConferenceId() {
        String id;
        do {
            id = String.format("[%08X-%08X-%08X-%04X-0000]", random.nextInt(), random.nextInt(),
                    random.nextInt(), random.nextInt(0x10000));
        } while (conferences.containsKey(id));
        return id;
    }

    /** Sessions that see X's presence: X's own, those of users listing X, those that sent notify. */
    Set<Session> watchers(User x) {
        Set<Session> found = new LinkedHashSet<>();
        for (User u : users.values()) {
            for (Session s : u.sessions) {
                if (u == x || u.hasContact(x.dn) || s.subscriptions.contains(x.dn)) {
                    found.add(s);
                }
            }
        }
        return found;
    }
}
