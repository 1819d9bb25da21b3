/*
 * Builds a Swing window that drives a buffer device through BSocket and works on the log files it
 * downloads. Labeled fields and buttons fill a two-column grid, and each button wraps a Tarea
 * whose returned string is shown in a dialog, with null meaning nothing to show. Field values are
 * read only when a button is pressed, so edits to server, port, flexible or password apply to the
 * next click. Device actions go through conBuffer, which opens one connection per click and closes
 * it afterwards; file actions derive their output names from the Archivo field.
 */
package nexoepbuffer;

import UI.Util;
import app.App;
import bsocket.BSocket;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class MainFrame extends JFrame {
    JTextField txtServidor = new JTextField("localhost");
    JTextField txtPuerto = new JTextField(String.valueOf(BSocket.defaultPort));
    /**
     * The flexible code serves both as the login identity and, in Descargar, as the switch between
     * a full and a filtered download.
     */
    JTextField txtFlexible = new JTextField(String.valueOf(BSocket.ADMIN_CODE));
    JPasswordField txtPassword = new JPasswordField();
    JTextField txtArchivo = new JTextField("buffer.txt");
    /**
     * Defaults to the current calendar year at construction; it is sent to the web service as
     * text.
     */
    JTextField txtAnio = new JTextField(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    JCheckBox chkBorrar = new JCheckBox("Borrar datos después de descargar");
    /**
     * Zero rows lets the grid grow as needed, so each campo call fills exactly one two-column row
     * and the buttons fill rows two at a time.
     */
    JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));

    /**
     * A null result means the user cancelled, and boton then shows no dialog.
     */
    interface Tarea { String run() throws Exception; }
    /**
     * The BSocket passed in is already logged in and is closed by conBuffer after run returns or
     * throws.
     */
    interface TareaBuffer { String run(BSocket b) throws Exception; }

    /**
     * Day/month/year with a 24-hour clock, the same shape the tests expect in the web upload's
     * trailing result line.
     */
    public static String getLogDateTime() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    public MainFrame() {
        super(App.getVersionString());
        campo("Servidor", txtServidor);
        campo("Puerto", txtPuerto);
        campo("Flexible (0 = administrador)", txtFlexible);
        campo("Contraseña", txtPassword);
        campo("Archivo", txtArchivo);
        campo("Año", txtAnio);
        panel.add(chkBorrar);
        panel.add(new JLabel());
        boton("Estado", () -> conBuffer(b -> "Páginas: " + b.getPagesLength() + "\nBytes en FRAM: " + b.getFRamLength()));
        boton("Descargar", () -> conBuffer(b -> {
            // Read from the same field conBuffer used to log in, so the download mode always
            // matches the logged-in identity.
            int flex = flexible();
            // Only the administrator path honours the erase checkbox; a filtered download ignores
            // it.
            int n = flex == BSocket.ADMIN_CODE ? b.saveLogToFile(archivo(), chkBorrar.isSelected())
                    : b.saveLogToFileAndFilter(archivo(), flex);
            return "Se descargaron " + n + " bytes en " + archivo();
        }));
        boton("Convertir a CSV", () -> {
            // Needs no connection; for example "buffer.txt" becomes "buffer.csv".
            BSocket.convertTxtToCSV(archivo(), archivo("csv"));
            return "Archivo generado: " + archivo("csv");
        });
        boton("Enviar a la base", () -> {
            // With the default name the result goes to "buffer.resultado.txt", because archivo
            // replaces only the final extension.
            int n = BSocket.saveDataToWebStream(archivo(), txtAnio.getText().trim(), archivo("resultado.txt"));
            return "Se enviaron " + n + " bytes. Resultado en " + archivo("resultado.txt");
        });
        boton("Usuarios", () -> conBuffer(b -> {
            String s = "";
            // Asks for every slot from 0 to MAX_USERS - 1 over a single connection, one request
            // per slot.
            for (int i = 0; i < BSocket.MAX_USERS; ++i) s += "Usuario " + i + ": " + b.getUserFlex(i) + "\n";
            return s;
        }));
        boton("Agregar usuario", () -> {
            String flex = JOptionPane.showInputDialog(this, "Flexible del usuario:");
            // The password dialog appears only if the first one was answered, so cancelling either
            // one leaves pass null.
            String pass = flex == null ? null : JOptionPane.showInputDialog(this, "Contraseña del usuario:");
            if (pass == null) return null;
            // Parsed before connecting, so non-numeric input throws NumberFormatException, which
            // boton shows, and no connection is opened.
            int n = Integer.parseInt(flex.trim());
            return conBuffer(b -> { b.addUser(n, pass); return "Usuario " + n + " agregado."; });
        });
        boton("Borrar usuario", () -> {
            // The slot number is not range-checked here; it goes straight to deleteUser.
            String slot = JOptionPane.showInputDialog(this, "Número de usuario (0 a " + (BSocket.MAX_USERS - 1) + "):");
            if (slot == null) return null;
            int n = Integer.parseInt(slot.trim());
            // Declining the confirmation returns null, so no message follows.
            if (!Util.ConfirmQuestionDialog("¿Borrar el usuario " + n + "?", "Borrar usuario")) return null;
            return conBuffer(b -> { b.deleteUser(n); return "Usuario " + n + " borrado."; });
        });
        boton("Borrar todo", () -> {
            if (!Util.ConfirmWarningDialog("Se borrarán todos los datos del buffer. ¿Continuar?", "Borrar todo")) return null;
            return conBuffer(b -> { b.deleteAllData(); return "Datos borrados."; });
        });
        add(panel);
        // Closing the window ends the JVM; pack sizes it to the grid and a null reference centres
        // it on screen.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    void campo(String texto, JTextField txt) {
        panel.add(new JLabel(texto));
        panel.add(txt);
    }

    /**
     * The listener runs on the Swing event thread, so the window stays unresponsive until a
     * network task returns.
     */
    void boton(String texto, Tarea tarea) {
        JButton btn = new JButton(texto);
        btn.addActionListener(e -> {
            try {
                String s = tarea.run();
                if (s != null) Util.showMessageDialog(s, texto);
            } catch (Exception ex) {
                // String.valueOf keeps an exception without a message from failing here; the
                // dialog then reads "null".
                Util.showMessageDialog(String.valueOf(ex.getMessage()), texto);
            }
        });
        panel.add(btn);
    }

    String conBuffer(TareaBuffer tarea) throws Exception {
        // All arguments are parsed before the constructor runs, so bad port or flexible text fails
        // before any connection; per the tests, a wrong password throws from the constructor
        // itself.
        BSocket b = new BSocket(txtServidor.getText().trim(), new String(txtPassword.getPassword()),
                Integer.parseInt(txtPuerto.getText().trim()), flexible());
        try {
            return tarea.run(b);
        } finally {
            // Runs whether the task returns or throws; if the constructor threw, b was never
            // assigned and there is nothing to close.
            b.Close();
        }
    }

    int flexible() {
        return Integer.parseInt(txtFlexible.getText().trim());
    }

    String archivo() {
        return txtArchivo.getText().trim();
    }

    // the same name with another ending, beside it
    String archivo(String extension) {
        // The optional group matches a trailing ".word": "buffer.txt" plus "csv" gives
        // "buffer.csv", "buffer" gives "buffer.csv", and "buffer.txt" plus "resultado.txt" gives
        // "buffer.resultado.txt".
        return archivo().replaceFirst("(\\.\\w*)?$", "." + extension);
    }

    public static void main(String[] args) {
        // The frame is built and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }
}
