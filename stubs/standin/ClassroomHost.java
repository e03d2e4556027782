/*
 * A small working replacement, written for this project, for the classroom host: the PC program the app
 * drives, which these machines lack. It answers the host search on UDP (int 9527, int length, JSON of
 * ResSearchServerEntity) and speaks the app's Message frames over TCP (MINA with MsgCodecFactory), keeping
 * the open file and its page, the whiteboard, the screens sent for annotation and the recording as its
 * state. It listens on 127.0.0.1 only. Run it alone with: java standin.ClassroomHost [name tcpPort udpPort]
 */
package standin;

import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqAnnotationEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqBarcodeEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqFileEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqLoginEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqStartClassEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResAnnotationEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResBarcodeEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResLoginEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResSearchServerEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResStartClassEntity;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.dordenor.teachrec.net.socket.msg.MsgCodecFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ClassroomHost extends IoHandlerAdapter {

    private static final String HOST = "127.0.0.1";
    private static final int SEARCH_TAG = 9527;
    private static final int SCREEN_WIDTH = 1920;
    private static final int SCREEN_HEIGHT = 1080;
    private static final int PART_SIZE = 10240;

    private final String name;
    private final int tcpPort;
    private final int udpPort;
    private final ObjectMapper mapper = new ObjectMapper();
    private NioSocketAcceptor acceptor;
    private DatagramSocket udp;
    private File filesDir;

    private final List<Message> received = new ArrayList<Message>();
    private File receiving;
    private File openFile;
    private int page;
    private boolean whiteboardOpen;
    private final List<List<PointEntity>> strokes = new ArrayList<List<PointEntity>>();
    private final List<List<PointEntity>> undone = new ArrayList<List<PointEntity>>();
    private final Set<String> screenFiles = new HashSet<String>();
    private String recording;
    private long recordStart;

    public ClassroomHost(String name, int tcpPort, int udpPort) {
        this.name = name;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
    }

    public void start() throws IOException {
        filesDir = Files.createTempDirectory("classroom-host").toFile();
        acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new MsgCodecFactory()));
        acceptor.setHandler(this);
        acceptor.bind(new InetSocketAddress(HOST, tcpPort));

        udp = new DatagramSocket(new InetSocketAddress(HOST, udpPort));
        Thread search = new Thread(new Runnable() {
            @Override
            public void run() {
                answerSearches();
            }
        }, "classroom-host-search");
        search.setDaemon(true);
        search.start();
    }

    public void stop() {
        udp.close();
        acceptor.unbind();
        acceptor.dispose(true);
    }

    /** The messages that reached the host, in order. */
    public synchronized List<Message> getReceived() {
        return new ArrayList<Message>(received);
    }

    /** The page of the open file, 0 when none is open. */
    public synchronized int getPage() {
        return page;
    }

    /** The folder where the files sent to the host are saved. */
    public File getFilesDir() {
        return filesDir;
    }

    private void answerSearches() {
        try {
            while (true) {
                DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                udp.receive(probe);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(probe.getData(), 0, probe.getLength()));
                if (probe.getLength() < 4 || in.readInt() != SEARCH_TAG) {
                    continue;
                }
                ResSearchServerEntity entity = new ResSearchServerEntity();
                entity.setIpAddr(HOST);
                entity.setServerName(name);
                byte[] json = mapper.writeValueAsBytes(entity);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                out.writeInt(SEARCH_TAG);
                out.writeInt(json.length);
                out.write(json);
                byte[] reply = baos.toByteArray();
                udp.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            }
        } catch (IOException e) {
            // The socket was closed by stop().
        }
    }

    @Override
    public synchronized void messageReceived(IoSession session, Object message) throws Exception {
        Message msg = (Message) message;
        received.add(msg);

        switch (msg.getTag()) {
            case 1: {
                ReqLoginEntity req = read(msg, ReqLoginEntity.class);
                ResLoginEntity res = new ResLoginEntity();
                res.setMessage("Welcome " + req.getUserName());
                res.setScreenWidth(SCREEN_WIDTH);
                res.setScreenHeigth(SCREEN_HEIGHT);
                send(session, 1, res, null);
            }
            break;
            case 3: {
                ReqStartClassEntity req = read(msg, ReqStartClassEntity.class);
                String classTag = req.getClassTag() != null ? req.getClassTag() : "class_" + System.currentTimeMillis();
                ResStartClassEntity res = new ResStartClassEntity();
                res.setMessage("Class started");
                res.setClassTag(classTag);
                send(session, 3, res, null);
            }
            break;
            case 4:
                // Ending the class ends the host's recording too.
                recording = null;
                send(session, 4, result(0, "Class ended"), null);
                break;
            case 5: {
                ReqFileEntity req = read(msg, ReqFileEntity.class);
                File file = new File(filesDir, new File(req.getFileName()).getName());
                if (req.isFinish()) {
                    receiving = null;
                    openFile = file;
                    page = 1;
                    send(session, 5, result(0, file.getName() + " is open"), null);
                } else {
                    if (!file.equals(receiving)) {
                        file.delete();
                        receiving = file;
                    }
                    FileOutputStream fos = new FileOutputStream(file, true);
                    fos.write(msg.getImgData(), 0, req.getLength());
                    fos.close();
                }
            }
            break;
            case 7:
                if (openFile == null) {
                    send(session, 7, result(1, "No file is open"), null);
                } else {
                    page++;
                    send(session, 7, result(0, "page " + page), null);
                }
                break;
            case 8:
                if (openFile == null) {
                    send(session, 8, result(1, "No file is open"), null);
                } else if (page == 1) {
                    send(session, 8, result(1, "Already at the first page"), null);
                } else {
                    page--;
                    send(session, 8, result(0, "page " + page), null);
                }
                break;
            case 9: {
                String fileName = read(msg, ReqAnnotationEntity.class).getFileName();
                if (fileName == null || fileName.isEmpty()) {
                    fileName = "screen_" + (screenFiles.size() + 1) + ".png";
                    screenFiles.add(fileName);
                    sendFile(session, 9, fileName, screenImage());
                } else {
                    ResAnnotationEntity res = new ResAnnotationEntity();
                    res.setResultCode(screenFiles.contains(fileName) ? 0 : 1);
                    res.setMessage(res.getResultCode() == 0 ? "Annotating " + fileName : "No such file: " + fileName);
                    res.setFileName(fileName);
                    send(session, 9, res, null);
                }
            }
            break;
            case 12:
                whiteboardOpen = true;
                strokes.clear();
                undone.clear();
                send(session, 12, null, null);
                break;
            case 13:
                whiteboardOpen = false;
                break;
            case 14: {
                PointEntity point = read(msg, PointEntity.class);
                if (point.getEvent() == 0 || strokes.isEmpty() || strokes.get(strokes.size() - 1) == null) {
                    strokes.add(new ArrayList<PointEntity>());
                    undone.clear();
                }
                strokes.get(strokes.size() - 1).add(point);
            }
            break;
            case 15:
                if (!strokes.isEmpty()) {
                    undone.add(strokes.remove(strokes.size() - 1));
                }
                break;
            case 16:
                if (!undone.isEmpty()) {
                    strokes.add(undone.remove(undone.size() - 1));
                }
                break;
            case 17:
                // A clear is a step, as on the phone: undo brings the strokes back.
                strokes.add(null);
                undone.clear();
                break;
            case 18:
                if (recording != null) {
                    send(session, 18, result(1, "Already recording " + recording), null);
                } else {
                    recordStart = System.currentTimeMillis();
                    recording = "record_" + recordStart + ".mp4";
                    send(session, 18, result(0, recording), null);
                }
                break;
            case 19:
                if (recording == null) {
                    send(session, 19, result(1, "Not recording"), null);
                } else {
                    String fileName = recording;
                    recording = null;
                    send(session, 19, result(0, fileName + " saved"), null);
                    byte[] video = new byte[PART_SIZE * 2 + (int) (System.currentTimeMillis() - recordStart) % PART_SIZE];
                    new Random(recordStart).nextBytes(video);
                    sendFile(session, 4, fileName, video);
                }
                break;
            case 20: {
                ReqBarcodeEntity req = read(msg, ReqBarcodeEntity.class);
                ResBarcodeEntity res = new ResBarcodeEntity();
                res.setMessage("Code shown");
                res.setContent(req.getContent());
                res.setDesc(req.getDesc());
                send(session, 20, res, null);
            }
            break;
            default:
                // 10 (annotation point), 11 (end annotation) and 21 (hide code) are only kept in the received list.
                break;
        }
    }

    private <T> T read(Message msg, Class<T> type) throws Exception {
        return mapper.readValue(msg.getTxtData(), type);
    }

    private ResultEntity result(int code, String message) {
        ResultEntity entity = new ResultEntity();
        entity.setResultCode(code);
        entity.setMessage(message);
        return entity;
    }

    private void send(IoSession session, int tag, Object body, byte[] data) throws IOException {
        Message msg = new Message((byte) tag);
        if (body != null) {
            msg.setTxtData(body instanceof String ? (String) body : mapper.writeValueAsString(body));
        }
        msg.setImgData(data);
        session.write(msg);
    }

    /** Sends bytes as ReqFileEntity parts under the tag, then the part that finishes the file. */
    private void sendFile(IoSession session, int tag, String fileName, byte[] data) throws IOException {
        ReqFileEntity entity = new ReqFileEntity();
        entity.setFileName(fileName);
        entity.setTotalSize(data.length);
        for (int start = 0; start < data.length; start += PART_SIZE) {
            byte[] part = Arrays.copyOfRange(data, start, Math.min(start + PART_SIZE, data.length));
            entity.setLength(part.length);
            send(session, tag, entity, part);
        }
        entity.setLength(0);
        entity.setFinish(true);
        send(session, tag, entity, null);
    }

    /** The host's screen as a PNG: the whiteboard's strokes when it is open. */
    private byte[] screenImage() throws IOException {
        BufferedImage image = new BufferedImage(SCREEN_WIDTH, SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (whiteboardOpen) {
            for (List<PointEntity> stroke : strokes) {
                if (stroke == null) {
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    continue;
                }
                for (int i = 1; i < stroke.size(); i++) {
                    PointEntity a = stroke.get(i - 1);
                    PointEntity b = stroke.get(i);
                    g.setColor(new Color(b.getColor(), true));
                    g.setStroke(new BasicStroke(b.getPenSize()));
                    g.drawLine((int) a.getX(), (int) a.getY(), (int) b.getX(), (int) b.getY());
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        ClassroomHost host = new ClassroomHost(args.length > 0 ? args[0] : "Classroom PC",
                args.length > 1 ? Integer.parseInt(args[1]) : 18567,
                args.length > 2 ? Integer.parseInt(args[2]) : 59527);
        host.start();
        System.out.println(host.name + " listening on " + HOST + ":" + host.tcpPort + " (search on UDP " + host.udpPort
                + "), files in " + host.filesDir);
    }
}
