package com.alibaba.datax.core;

import com.alibaba.datax.common.element.Column;
import com.alibaba.datax.common.element.Record;
import com.alibaba.datax.common.exception.DataXException;
import com.alibaba.datax.common.spi.Writer;
import com.alibaba.datax.common.util.Configuration;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host program: runs one job file, feeding the rows of its reader part to the
 * writer plug-in whose plugin.json on the class path carries the job's writer name.
 */
public final class Engine {

    private Engine() {
    }

    public static void main(String[] args) throws Exception {
        try {
            run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
            System.exit(0);
        } catch (DataXException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * DataX runs writer tasks at once on channel threads and also calls post on the job and each
     * task; this stub runs the tasks one after another on the calling thread and calls no post, so
     * one task's failure ends the run before later tasks start.
     */
    public static void run(String jobJson) throws Exception {
        Configuration job = Configuration.from(jobJson);
        JSONObject content = JSON.parseArray(job.getString("job.content")).getJSONObject(0);
        JSONObject reader = content.getJSONObject("reader").getJSONObject("parameter");
        JSONObject writer = content.getJSONObject("writer");
        int channel = job.getInt("job.setting.speed.channel", 1);

        String className = pluginClass(writer.getString("name"));
        Writer.Job writerJob = (Writer.Job) Class.forName(className + "$Job").newInstance();
        writerJob.setPluginJobConf(Configuration.from(writer.getString("parameter")));
        writerJob.init();
        writerJob.prepare();
        List<Configuration> taskConfigs = writerJob.split(channel);

        List<List<Record>> shares = new ArrayList<List<Record>>();
        for (int i = 0; i < taskConfigs.size(); i++) {
            shares.add(new ArrayList<Record>());
        }
        JSONArray types = reader.getJSONArray("column");
        JSONArray rows = reader.getJSONArray("records");
        for (int r = 0; r < rows.size(); r++) {
            JSONArray row = rows.getJSONArray(r);
            List<Column> columns = new ArrayList<Column>();
            for (int i = 0; i < row.size(); i++) {
                columns.add(column(types.getJSONObject(i).getString("type"), row.get(i)));
            }
            shares.get(r % shares.size()).add(new Record(columns));
        }

        for (int t = 0; t < taskConfigs.size(); t++) {
            Writer.Task task = (Writer.Task) Class.forName(className + "$Task").newInstance();
            task.setPluginJobConf(taskConfigs.get(t));
            task.init();
            task.prepare();
            final Iterator<Record> records = shares.get(t).iterator();
            task.startWrite(() -> records.hasNext() ? records.next() : null);
            task.destroy();
        }
        writerJob.destroy();
    }

    /**
     * DataX loads each plugin from its own folder with its own class loader; this stub takes the
     * first plugin.json on the class path whose name matches.
     */
    private static String pluginClass(String writerName) throws Exception {
        Enumeration<URL> plugins = Engine.class.getClassLoader().getResources("plugin.json");
        for (URL url : Collections.list(plugins)) {
            try (InputStream in = url.openStream()) {
                JSONObject plugin = JSON.parseObject(in, JSONObject.class);
                if (writerName.equals(plugin.getString("name"))) {
                    return plugin.getString("class");
                }
            }
        }
        throw new IllegalArgumentException("no plugin.json names the writer " + writerName);
    }

    private static Column column(String type, Object value) {
        Column.Type columnType = Column.Type.valueOf(type.toUpperCase());
        Column raw = new Column(columnType, value);
        switch (columnType) {
            case LONG:
                return new Column(columnType, raw.asLong());
            case DOUBLE:
                return new Column(columnType, raw.asDouble());
            case DATE:
                return new Column(columnType, raw.asDate());
            case BOOL:
                return new Column(columnType, raw.asBoolean());
            case BYTES:
                return new Column(columnType, value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8));
            default:
                return new Column(columnType, value == null ? null : value.toString());
        }
    }
}
