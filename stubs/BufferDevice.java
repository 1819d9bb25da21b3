// Stand-in for the call-record buffer device, written from what bsocket.BSocket sends and reads.
// Its memory is the bytes of a file of call records: full pages are flash, the rest FRAM.
// Start: BufferDevice [port] [administrator's password] [file of call records]
import bsocket.BSocket;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class BufferDevice extends Thread {
    static final int OK = 250, ERR = 251;
    final ServerSocket server;
    final byte[] adminPasswd;
    byte[] memory;
    final int[] userFlex = new int[BSocket.MAX_USERS];
    final byte[][] userPasswd = new byte[BSocket.MAX_USERS][];

    public BufferDevice(int port, String passwd, byte[] memory) throws IOException {
        server = new ServerSocket(port);
        adminPasswd = Arrays.copyOf(passwd.getBytes(StandardCharsets.ISO_8859_1), BSocket.MAX_ADMIN_PASSWD_LEN);
        this.memory = memory;
    }

    public static void main(String[] args) throws Exception {
        new BufferDevice(args.length > 0 ? Integer.parseInt(args[0]) : BSocket.defaultPort,
                args.length > 1 ? args[1] : "",
                args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : new byte[0]).run();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (Exception e) {
                // connection closed or a bad request: wait for the next one
            }
        }
    }

    void serve(DataInputStream in, OutputStream out) throws IOException {
        out.write(OK);
        int flex = readInt(in, 2);
        byte[] passwd = new byte[flex == BSocket.ADMIN_CODE ? BSocket.MAX_ADMIN_PASSWD_LEN : BSocket.MAX_USER_PASSWD_LEN];
        in.readFully(passwd);
        boolean valid = flex == BSocket.ADMIN_CODE && Arrays.equals(passwd, adminPasswd);
        for (int i = 0; i < userFlex.length; ++i) valid |= flex != BSocket.ADMIN_CODE && userFlex[i] == flex && Arrays.equals(passwd, userPasswd[i]);
        if (!valid) {
            out.write(ERR);
            return;
        }
        out.write(OK);
        int cmd, slot;
        while ((cmd = in.read()) >= 0) {
            switch (cmd) {
                case 11: writeInt(out, memory.length / BSocket.BYTES_PER_PAGE, 4); break;
                case 12: writeInt(out, memory.length % BSocket.BYTES_PER_PAGE, 4); break;
                case 13:
                    out.write(OK);
                    int pages = readInt(in, 4);
                    out.write(OK);
                    int offset = readInt(in, 4) * BSocket.BYTES_PER_PAGE;
                    out.write(memory, offset, pages * BSocket.BYTES_PER_PAGE);
                    break;
                case 14: case 15:
                    out.write(OK);
                    int from = Math.min(readInt(in, 4) * BSocket.BYTES_PER_PAGE, memory.length);
                    out.write(memory, from, memory.length - from);
                    boolean whole = (memory.length - from) % 64 == 0;
                    if (cmd == 14) memory = new byte[0];
                    if (whole) return;
                    break;
                case 16:
                    out.write(OK);
                    if (in.read() != OK) return;
                    memory = new byte[0];
                    out.write(OK);
                    break;
                case 17:
                    out.write(OK);
                    flex = readInt(in, 2);
                    out.write(OK);
                    passwd = new byte[BSocket.MAX_USER_PASSWD_LEN];
                    in.readFully(passwd);
                    slot = 0;
                    while (slot < userFlex.length && userFlex[slot] != 0) ++slot;
                    if (slot == userFlex.length) {
                        out.write(ERR);
                        break;
                    }
                    userFlex[slot] = flex;
                    userPasswd[slot] = passwd;
                    out.write(OK);
                    break;
                case 19:
                    out.write(OK);
                    userFlex[in.readUnsignedByte()] = 0;
                    out.write(OK);
                    break;
                case 20:
                    out.write(OK);
                    writeInt(out, userFlex[in.readUnsignedByte()], 2);
                    break;
                default: out.write(ERR);
            }
        }
    }

    // little endian
    static int readInt(DataInputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; ++i) value |= in.readUnsignedByte() << (8 * i);
        return value;
    }

    static void writeInt(OutputStream out, int value, int bytes) throws IOException {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; ++i) b[i] = (byte) (value >> (8 * i));
        out.write(b);
    }
}
