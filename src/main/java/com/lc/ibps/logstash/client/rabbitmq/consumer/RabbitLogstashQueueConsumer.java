/*
 * Listens on a queue bound to a fanout exchange for map messages that add or remove one Logstash
 * pipeline, and updates pipelines.yml to match. commandType picks the action, and variables.dbType
 * and variables.tableName build an id line and a path.config line. The whole yml file is read into
 * a list of lines, changed in memory by the helper methods, and written back. Create writes the
 * message data as a .conf file, restores a commented-out entry and otherwise appends a new one.
 * Remove comments the entry out with a leading #.
 */
package com.lc.ibps.logstash.client.rabbitmq.consumer;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * On a fanout exchange the routing key is ignored, so every queue bound to it receives each
 * message.
 */
@RabbitListener(
        bindings = @QueueBinding(
                exchange = @Exchange(value = "ibps.exchange.logstash.fanout", type = "fanout"),
                key = "ibps.routing.key.logstash.fanout",
                value = @Queue(value = "ibps.queue.logstash.fanout.1")
        ))
@Component
public class RabbitLogstashQueueConsumer {

    // Each message reads file locations from here, falling back to the defaults below.
    @Autowired
    private Environment env;

    // 设置在Linux中的Logstash的config/pipelines.yml的文件位置
    private static final String PIPELINES_KEY = "com.lc.db.elasticsearch.logstash.pipelines";
    // 默认的Logstash的config/pipelines.yml的文件位置
    private static final String PIPELINES_DEFAULT = "/usr/share/logstash/config/pipelines.yml";

    // 设置在Linux中的Logstash的pipeline目录路径
    private static final String PIPELINES_DIR_KEY = "com.lc.db.elasticsearch.logstash.pipelines-dir";
    // 默认的Logstash的pipeline目录路径
    private static final String PIPELINES_DIR_DEFAULT = "/usr/share/logstash/pipeline/%s";

    // pipelines.yml部分
    // 配置的pipelines的pipeline.id规则
    private static final String PIPELINES_ID_TEMPLATE = "- pipeline.id: %s";
    // 配置的pipelines的path.config文件路径规则
    private static final String PIPELINES_FILE_TEMPLATE_KEY = "com.lc.db.elasticsearch.logstash.pipelines-file-template";
    // The first %s takes dbType and the second takes the file name. With dbType mysql and
    // tableName t_user this gives /usr/share/logstash/pipeline/mysql/t_user.conf.
    private static final String PIPELINES_FILE_TEMPLATE_DEFAULT = "/usr/share/logstash/pipeline/%s/%s";
    // 配置的pipelines的path.config规则
    private static final String PIPELINES_CONFIG_TEMPLATE = "  path.config: \"%s\"";

    // Handles messages that the converter turns into a Map.
    @RabbitHandler
    public void popup(Map<String, Object> message) {
        // 操作类型：新增或删除
        String commandType = (String) message.get("commandType");

        // A message without a variables entry gives a NullPointerException on the next line.
        Map<String, Object> variables = (Map<String, Object>) message.get("variables");
        String dbType = (String) variables.get("dbType");
        String tableName = (String) variables.get("tableName");
        // 获取pipelines的文件
        String pipelines = env.getProperty(PIPELINES_KEY, PIPELINES_DEFAULT);
        // The file is read before commandType is checked. Writing the edited list back replaces
        // the file's whole content.
        File pipelinesYmlFile = new File(pipelines);
        // 获取pipelines文件的每行内容
        List<String> pipelinesContents = FileUtil.readLines(pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);

        /**
         * pipelines.yml 内容主要格式如下：
         * - pipeline.id: tableName
         *   path.config: "/usr/share/logstash/pipeline/dbType/tableName.conf"
         */
        // 获取主要的pipeline.id行内容
        String pipelinesId = String.format(PIPELINES_ID_TEMPLATE, tableName);
        // 获取主要的path.config行内容
        String pipelinesFileTemplate = env.getProperty(PIPELINES_FILE_TEMPLATE_KEY, PIPELINES_FILE_TEMPLATE_DEFAULT);
        // For mysql and t_user, the next line turns this path into `  path.config:
        // "/usr/share/logstash/pipeline/mysql/t_user.conf"`. The helpers compare trimmed lines, so
        // the two leading spaces only shape the written text.
        String pipelinesFileConfig = String.format(pipelinesFileTemplate, dbType, tableName + ".conf");
        String pipelinesConfig = String.format(PIPELINES_CONFIG_TEMPLATE, pipelinesFileConfig);

        // 操作类型为 LOGSTASHCREATE 新增时
        if ("LOGSTASHCREATE".equalsIgnoreCase(commandType)) {
            // dbType 和 tableName 只能是单级名称，保证文件落在pipeline目录内
            if (!isPathSegment(dbType) || !isPathSegment(tableName)) {
                // If either name fails, neither the .conf file nor pipelines.yml is touched.
                return;
            }
            // 保存pipeline具体的文件内容 xxx.conf 文件信息
            String pipelinesDir = env.getProperty(PIPELINES_DIR_KEY, PIPELINES_DIR_DEFAULT);
            // The directory template's single %s takes dbType, so the defaults give
            // /usr/share/logstash/pipeline/mysql, a separator, then t_user.conf.
            String pipelinesFile = String.format(pipelinesDir, dbType) + File.separator + tableName + ".conf";
            String confContent = (String) message.get("data");
            FileUtil.writeString(confContent, pipelinesFile, CharsetUtil.CHARSET_UTF_8);

            // 获取 pipelines.yml 文件内容，新增内容
            // 打开注解的pipeline.id 和 path.config，
            openAnnotationConfig(pipelinesContents, pipelinesId, pipelinesConfig);
            // 若未打开注解的pipeline.id 和path.config，新增pipeline.id和path.config
            addNewConfig(pipelinesContents, pipelinesId, pipelinesConfig);
            // The restore step runs first. A commented "#- pipeline.id: t_user" becomes live
            // again, so hasLine finds it and nothing is appended. In the opposite order a second
            // pair would be added next to the commented one.
            FileUtil.writeLines(pipelinesContents, pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);
        } else if ("LOGSTASHREMOVE".equalsIgnoreCase(commandType)) {
            // 注解 pipeline.id 和 path.config 信息
            addAnnotationToConfig(pipelinesContents, pipelinesId, pipelinesConfig);
            // Remove changes only pipelines.yml; the .conf file stays on disk.
            FileUtil.writeLines(pipelinesContents, pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);
        }
    }

    /**
     * 注解 pipeline.id 和 path.config 信息
     * @param pipelinesContents    pipelines文件内容行
     * @param pipelinesId          pipeline.id
     * @param pipelinesConfig      path.config
     */
    private void addAnnotationToConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
        // Each line is compared after trimming and replaced by "#" plus the template form. An
        // already commented line no longer matches, so removing twice adds no second #.
        int size = pipelinesContents.size();
        for (int i = 0; i< size; i++) {
            String line = pipelinesContents.get(i);
            if (line.trim().equals(pipelinesId.trim())) {
                // This gives "#- pipeline.id: t_user". For the config line the result is "#
                // path.config: ...", which is exactly the text openAnnotationConfig looks for.
                pipelinesContents.set(i, "#" + pipelinesId);
            }
            if (line.trim().equals(pipelinesConfig.trim())) {
                pipelinesContents.set(i, "#" + pipelinesConfig);
            }
        }
    }

    /**
     * 若未打开注解的pipeline.id 和path.config，新增pipeline.id和path.config
     * @param pipelinesContents    pipelines文件内容行
     * @param pipelinesId          pipeline.id
     * @param pipelinesConfig      path.config
     */
    private void addNewConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
        // Only the id line is checked. If the id is already present, nothing is appended, even
        // when its path.config line differs.
        if (!hasLine(pipelinesContents, pipelinesId)) {
            // The pair is appended at the end of the file, id line first and then its config line.
            pipelinesContents.add(pipelinesId);
            pipelinesContents.add(pipelinesConfig);
        }
    }

    /**
     * 打开注解的pipeline.id 和 path.config，
     * @param pipelinesContents    pipelines文件内容行
     * @param pipelinesId          pipeline.id
     * @param pipelinesConfig      path.config
     */
    private void openAnnotationConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
        // A match needs the trimmed line to equal "#" plus the template exactly. A line commented
        // by hand as "# - pipeline.id: t_user" stays commented.
        int size = pipelinesContents.size();
        for (int i = 0; i< size; i++) {
            String line = pipelinesContents.get(i);
            if (line.trim().equals("#" + pipelinesId)) {
                pipelinesContents.set(i, pipelinesId);
            }
            if (line.trim().equals("#" + pipelinesConfig)) {
                pipelinesContents.set(i, pipelinesConfig);
            }
        }
    }

    // Accepts a single name segment: non-empty, not "." or "..", and free of slashes, backslashes,
    // NUL and line-break characters. For example "mysql" passes, while "a/b" and "" fail. (?s)
    // lets .* cross line breaks, so a break anywhere in the name is caught, and the name cannot
    // split a yml line.
    private boolean isPathSegment(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.matches("(?s).*[\\r\\n\\u0085\\u2028\\u2029].*");
    }

    /**
     * 判断pipelinesContents是否包含指定的行内容（忽略首尾空白）
     * @param pipelinesContents     pipelines文件内容行
     * @param newLine               行内容
     * @return 是否包含该行
     */
    private boolean hasLine(List<String> pipelinesContents, String newLine) {
        // Returns true at the first trimmed match. An empty list returns false.
        int size = pipelinesContents.size();
        for (int i = 0; i< size; i++) {
            String line = pipelinesContents.get(i);
            if (line.trim().equals(newLine.trim())) {
                return true;
            }
        }
        return false;
    }

}
