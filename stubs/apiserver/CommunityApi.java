package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the API server stand-in: the communities the courier's tasks are grouped in
 * (tasks[].community_name): the list, renaming one, merging several into another, the unfinished
 * tasks of one, and moving chosen tasks to another community (tasks that aren't the courier's
 * unfinished ones in the old community come back as failed).
 */
public final class CommunityApi implements ApiServer.Group {
    private static final String COMMUNITY = ApiServer.API + "/task/community";

    @Override
    public void register(ApiServer server) {
        State state = server.state();
        server.post(COMMUNITY + "/list", r -> {
            JsonArray list = new JsonArray();
            for (String name : names(state, r.account())) {
                JsonObject community = new JsonObject();
                community.addProperty("community_name", name);
                list.add(community);
            }
            JsonObject data = new JsonObject();
            data.add("community_list", list);
            return Reply.data(data);
        });
        server.post(COMMUNITY + "/name", r -> {
            JsonObject account = r.account();
            List<String> old = Tasks.strings(r, "old_community_name_list");
            String name = r.need("new_community_name");
            Set<String> known = names(state, account);
            if (old.isEmpty()) {
                throw Reply.fail(Reply.BAD_INPUT, "请选择小区");
            }
            for (String community : old) {
                known(known, community);
            }
            String action = r.need("action");
            if ("rename".equals(action)) {
                if (old.size() != 1 || known.contains(name)) {
                    throw Reply.fail(Reply.BAD_INPUT, known.contains(name) ? "小区名称已存在，请使用合并" : "一次只能修改一个小区");
                }
            } else if ("merge".equals(action)) {
                known(known, name);
            } else {
                throw Reply.fail(Reply.BAD_INPUT, "未知的操作 " + action);
            }
            for (JsonObject task : state.tasksOf(account)) {
                if (old.contains(task.get("community_name").getAsString())) {
                    task.addProperty("community_name", name);
                }
            }
            return Reply.ok();
        });
        server.post(COMMUNITY + "/task/list", r -> {
            JsonObject account = r.account();
            String name = known(names(state, account), r.need("community_name"));
            List<JsonObject> tasks = new ArrayList<>();
            for (JsonObject task : state.tasksOf(account)) {
                if (!state.finished(task) && Tasks.is(task, "community_name", name)) {
                    tasks.add(task);
                }
            }
            return Reply.data(TaskApi.listData(state, tasks, r, Tasks.num(r, "page_no", 1), Tasks.num(r, "page_size", 10)));
        });
        server.post(COMMUNITY, r -> {
            JsonObject account = r.account();
            Set<String> known = names(state, account);
            String from = r.need("old_community_name");
            String to = known(known, r.need("new_community_name"));
            if (from.equals(to)) {
                throw Reply.fail(Reply.BAD_INPUT, "请选择其他小区");
            }
            List<String> ids = Tasks.strings(r, "task_id_list");
            if (ids.isEmpty()) {
                throw Reply.fail(Reply.BAD_INPUT, "请选择包裹");
            }
            JsonArray failed = new JsonArray();
            for (String id : ids) {
                if (!id.matches("\\d+")) {
                    throw Reply.fail(Reply.BAD_INPUT, "任务编号错误 " + id);
                }
                JsonObject task = null;
                for (JsonObject own : state.tasksOf(account)) {
                    if (own.get("task_id").getAsString().equals(id) && !state.finished(own) && Tasks.is(own, "community_name", from)) {
                        task = own;
                    }
                }
                if (task == null) {
                    failed.add(Long.parseLong(id));
                } else {
                    task.addProperty("community_name", to);
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("all_success", failed.size() == 0);
            data.add("failed_task_list", failed);
            data.addProperty("failed_desc", failed.size() == 0 ? "" : failed.size() + "个包裹更换小区失败，请刷新后重试");
            return Reply.data(data);
        });
    }

    /** The communities of the courier's tasks, in task order. */
    private static Set<String> names(State state, JsonObject account) {
        Set<String> names = new LinkedHashSet<>();
        for (JsonObject task : state.tasksOf(account)) {
            names.add(task.get("community_name").getAsString());
        }
        return names;
    }

    private static String known(Set<String> names, String name) {
        if (!names.contains(name)) {
            throw Reply.fail(Reply.NOT_FOUND, "小区不存在：" + name);
        }
        return name;
    }
}
