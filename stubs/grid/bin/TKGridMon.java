// Stand-in for the grid's monitor tkgridmon, in which every grid host is this machine. Written from
// TKGridMonConnectionManager.readRecord (little-endian ints, 64-byte NUL-padded strings). With
// -guiport PORT it connects to 127.0.0.1:PORT and every second sends one node record per grid host,
// computed from this machine's /proc; it ends when that connection closes.
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TKGridMon {
  static final int SLOTS = 32; // cpu slots in a node record
  static final double HZ = 100; // clock ticks per second in /proc/*/stat

  boolean showNice;
  long[][] lastCpu = new long[0][]; // busy and total ticks of each core at the last sample
  List<int[]> cpuHistory = new ArrayList<>(); // busy % of each core, last ten samples
  long lastRead, lastWrite, lastTime, speed; // network byte counters at the last sample, link speed
  int readRate, writeRate; // bytes per second over the last second
  Map<Integer, Long> lastTicks = new HashMap<>(); // cpu ticks of each rank process at the last sample
  long lastTicksTime;

  public static void main(String[] args) throws Exception {
    TKGridMon mon = new TKGridMon();
    boolean showRanks = false;
    int port = -1;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-showranks")) showRanks = true;
      if (args[i].equals("-shownice")) mon.showNice = true;
      if (args[i].equals("-guiport")) port = Integer.parseInt(args[++i]);
    }
    String gridHost = System.getenv("GRIDHOST");
    File install = new File(gridHost == null ? "" : gridHost.substring(gridHost.indexOf(':') + 1));
    if (!install.isDirectory()) {
      System.out.println("Unable to enumerate grid");
      System.exit(1);
    }
    List<String> hosts = new ArrayList<>();
    File hostFile = new File(install, "grid.hosts");
    if (hostFile.exists()) {
      for (String line : Files.readAllLines(hostFile.toPath())) if (!line.isBlank()) hosts.add(line.trim());
    }
    if (hosts.isEmpty()) hosts.add(read("/proc/sys/kernel/hostname").trim());
    if (port < 0) {
      System.out.println("tkgridmon: no -guiport given");
      System.exit(2);
    }
    try (Socket socket = new Socket("127.0.0.1", port)) {
      OutputStream out = new BufferedOutputStream(socket.getOutputStream());
      while (true) {
        mon.sample();
        Map<String, List<byte[]>> ranks = showRanks ? mon.ranks(hosts.get(0)) : new HashMap<>();
        for (int rank = 0; rank < hosts.size(); rank++) {
          String host = hosts.get(rank);
          List<byte[]> processes = new ArrayList<>(ranks.getOrDefault(host, new ArrayList<>()));
          processes.addAll(mon.disks(host));
          out.write(mon.node(host, rank, processes));
        }
        out.flush(); // fails once the client has closed the connection
        Thread.sleep(1000);
      }
    } catch (IOException e) {
      System.exit(0);
    }
  }

  static String read(String path) throws IOException {
    return new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
  }

  static Map<String, Long> meminfo() throws IOException {
    Map<String, Long> kb = new HashMap<>();
    for (String line : read("/proc/meminfo").split("\n")) {
      String[] f = line.split("\\s+");
      kb.put(f[0].replace(":", ""), Long.parseLong(f[1]));
    }
    return kb;
  }

  static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  static void putString(ByteBuffer b, String s) {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    byte[] field = new byte[64];
    System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, 63));
    b.put(field);
  }

  static int clamp(long n) {
    return (int) Math.max(0, Math.min(Integer.MAX_VALUE, n));
  }

  /** reads the cores' and the network's counters once a second */
  void sample() throws IOException {
    List<long[]> cores = new ArrayList<>();
    for (String line : read("/proc/stat").split("\n")) {
      if (!line.matches("cpu\\d+ .*")) continue;
      String[] f = line.trim().split("\\s+");
      long total = 0;
      for (int i = 1; i < f.length; i++) total += Long.parseLong(f[i]);
      long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
      cores.add(new long[] { total - idle, total });
    }
    int[] busy = new int[cores.size()];
    for (int i = 0; i < busy.length; i++) {
      long[] now = cores.get(i), before = i < lastCpu.length ? lastCpu[i] : new long[2];
      long dTotal = now[1] - before[1];
      busy[i] = dTotal <= 0 ? 0 : (int) (100 * (now[0] - before[0]) / dTotal);
    }
    lastCpu = cores.toArray(new long[0][]);
    cpuHistory.add(0, busy);
    if (cpuHistory.size() > 10) cpuHistory.remove(10);

    long read = 0, write = 0;
    speed = 0;
    for (String line : read("/proc/net/dev").split("\n")) {
      if (!line.contains(":")) continue;
      String name = line.substring(0, line.indexOf(':')).trim();
      if (name.equals("lo")) continue;
      String[] f = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
      read += Long.parseLong(f[0]);
      write += Long.parseLong(f[8]);
      try {
        speed = Math.max(speed, Long.parseLong(read("/sys/class/net/" + name + "/speed").trim()) * 1000000 / 8);
      } catch (IOException | NumberFormatException e) {
        // a virtual interface has no link speed
      }
    }
    long now = System.nanoTime();
    double seconds = (now - lastTime) / 1e9;
    readRate = lastTime == 0 ? 0 : clamp((long) ((read - lastRead) / seconds));
    writeRate = lastTime == 0 ? 0 : clamp((long) ((write - lastWrite) / seconds));
    lastRead = read;
    lastWrite = write;
    lastTime = now;
  }

  /** one node record: the host's cores, network, memory, then its rank and disk records */
  byte[] node(String host, int rank, List<byte[]> processes) throws IOException {
    int[] busy = cpuHistory.get(0);
    int cpus = Math.min(SLOTS, busy.length);
    Map<String, Long> mem = meminfo();

    int size = 64 + 12 + SLOTS * 4 + 12 * 4;
    for (byte[] p : processes) size += p.length;
    ByteBuffer b = buffer(size);
    putString(b, host);
    b.putInt(rank).putInt(processes.size()).putInt(cpus);
    for (int i = 0; i < SLOTS; i++) {
      int mean = 0;
      if (i < cpus) {
        for (int[] sample : cpuHistory) mean += sample[i];
        mean /= cpuHistory.size();
      }
      b.putInt(i < cpus ? busy[i] | mean << 16 : 0);
    }
    b.putInt(readRate).putInt(writeRate);
    b.putInt(clamp(mem.get("MemTotal"))).putInt(clamp(mem.get("MemFree")));
    b.putInt(0); // no users
    b.putInt(clamp(speed)); // 0: no link speed known
    for (int i = 0; i < 6; i++) b.putInt(0);
    for (byte[] p : processes) b.put(p);
    return b.array();
  }

  static byte[] process(String host, String userID, int rank, int port, int cpu, int pid, int memUsed, int memTotal,
      int parentPid, int maxTime, int timeLeft, int nice) {
    ByteBuffer b = buffer(128 + 13 * 4 + 4);
    putString(b, host);
    putString(b, userID);
    b.putInt(rank).putInt(port).putInt(cpu).putInt(pid).putInt(memUsed).putInt(memTotal).putInt(parentPid);
    b.putInt(maxTime).putInt(timeLeft);
    b.putInt(0).putInt(0).putInt(0); // LASR port, start and last use time
    b.putInt(nice);
    b.putShort((short) 0).putShort((short) 0); // LASR connections
    return b.array();
  }

  /** the rank records of every process with TKGRID_JOB and TKGRID_PORT in its environment, by host */
  Map<String, List<byte[]>> ranks(String firstHost) throws IOException {
    double uptime = Double.parseDouble(read("/proc/uptime").split(" ")[0]);
    int memTotal = clamp(meminfo().get("MemTotal"));
    // job (user ID and port) -> pid -> environment and stat fields
    Map<String, TreeMap<Integer, Object[]>> jobs = new LinkedHashMap<>();
    File[] procs = new File("/proc").listFiles((dir, name) -> name.matches("\\d+"));
    for (File proc : procs) {
      try {
        Map<String, String> env = new HashMap<>();
        for (String var : read(proc + "/environ").split("\0")) {
          if (var.contains("=")) env.put(var.substring(0, var.indexOf('=')), var.substring(var.indexOf('=') + 1));
        }
        if (!env.containsKey("TKGRID_JOB") || !env.containsKey("TKGRID_PORT")) continue;
        String stat = read(proc + "/stat");
        String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        String owner = Files.getOwner(proc.toPath()).getName();
        String job = owner + ": " + env.get("TKGRID_JOB") + " " + env.get("TKGRID_PORT");
        jobs.computeIfAbsent(job, k -> new TreeMap<>()).put(Integer.parseInt(proc.getName()),
            new Object[] { env, f, owner, read(proc + "/status") });
      } catch (IOException | RuntimeException e) {
        // the process ended, or is not readable
      }
    }
    Map<String, List<byte[]>> byHost = new HashMap<>();
    Map<Integer, Long> ticksNow = new HashMap<>();
    long now = System.nanoTime();
    double seconds = (now - lastTicksTime) / 1e9;
    for (TreeMap<Integer, Object[]> job : jobs.values()) {
      int place = 0;
      for (Map.Entry<Integer, Object[]> e : job.entrySet()) {
        int pid = e.getKey();
        @SuppressWarnings("unchecked")
        Map<String, String> env = (Map<String, String>) e.getValue()[0];
        String[] f = (String[]) e.getValue()[1];
        long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
        ticksNow.put(pid, ticks);
        int elapsed = (int) (uptime - Long.parseLong(f[19]) / HZ);
        Long before = lastTicks.get(pid);
        int cpu = before == null ? (int) (ticks * 100 / HZ / Math.max(1, elapsed)) : (int) ((ticks - before) * 100 / HZ / seconds);
        int rss = 0;
        for (String line : ((String) e.getValue()[3]).split("\n")) {
          if (line.startsWith("VmRSS:")) rss = Integer.parseInt(line.split("\\s+")[1]);
        }
        int maxTime = env.containsKey("TKGRID_MAXTIME") ? Integer.parseInt(env.get("TKGRID_MAXTIME")) : elapsed;
        int rank = env.containsKey("TKGRID_RANK") ? Integer.parseInt(env.get("TKGRID_RANK")) : place;
        String host = env.getOrDefault("TKGRID_HOST", firstHost);
        byHost.computeIfAbsent(host, k -> new ArrayList<>()).add(process(host,
            e.getValue()[2] + ": " + env.get("TKGRID_JOB"), rank, Integer.parseInt(env.get("TKGRID_PORT")), cpu, pid,
            rss, memTotal, Integer.parseInt(f[1]), maxTime, Math.max(0, maxTime - elapsed),
            showNice ? Integer.parseInt(f[16]) : 0));
        place++;
      }
    }
    lastTicks = ticksNow;
    lastTicksTime = now;
    return byHost;
  }

  /** one record per mounted file system whose source is under /dev/ */
  List<byte[]> disks(String host) throws IOException {
    Map<String, byte[]> disks = new LinkedHashMap<>();
    for (String line : read("/proc/mounts").split("\n")) {
      String[] f = line.split(" ");
      if (!f[0].startsWith("/dev/")) continue;
      File mount = new File(f[1]);
      long total = mount.getTotalSpace() / 1024, used = total - mount.getFreeSpace() / 1024;
      disks.put(f[1], process(host, f[1], 0, 0, 0, 0, clamp(used), clamp(total), 0, 0, 0, 0));
    }
    return new ArrayList<>(disks.values());
  }
}
