/*
 * Keeps tile projects in memory, in a list and in a map keyed by uuid, while the uuid of the
 * current project lives in AppPreferences under tile_project_uuid. getCurrentProject reads that
 * key and goes through loadProject, which checks the map and otherwise loads the project from
 * storage. When nothing loads, it clears everything and creates and stores a new project.
 * hasProjects drops the current project when it has no filled items, so an untouched project does
 * not count.
 */
package com.alnoro.jallator.project.tile;

import android.text.TextUtils;

import com.alnoro.jallator.tools.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class TileProjectManager {
    private static final String TAG = "a";
    private static TileProjectManager instance;

    private ArrayList<PTProject> projects;
    private HashMap<String, PTProject> projectsByUuid;

    private TileProjectManager() {
        projects = new ArrayList<>();
        projectsByUuid = new HashMap<>();
    }

    /**
     * Creates the single instance on the first call.
     */
    public static TileProjectManager getInstance() {
        if (instance == null) {
            instance = new TileProjectManager();
        }
        return instance;
    }

    public void createProject() {
        // The key is cleared before the new project is built. It is set to the new uuid only after
        // the project is saved and registered.
        AppPreferences.instance().putString("tile_project_uuid", null);
        PTProject project = new PTProject();
        project.saveToStorage();
        projects.add(project);
        projectsByUuid.put(project.getTileUuid(), project);
        AppPreferences.instance().putString("tile_project_uuid", project.getTileUuid());
    }

    public void loadSavedProject() {
        String uuid = AppPreferences.instance().getString("tile_project_uuid", null);
        if (!TextUtils.isEmpty(uuid)) {
            PTProject project = loadProject(uuid);
            if (project != null) {
                projects.add(project);
                projectsByUuid.put(project.getTileUuid(), project);
            }
        }
    }

    /**
     * 有任何Project (还没有填东西之前)
     */
    public boolean hasProjects() {
        // Clear project if no filled slot
        PTProject now = getCurrentProject();
        // getCurrentProject above may itself create a new empty project, which is then dropped
        // here. The list only grows through createProject, loadSavedProject and saveProject, so a
        // project reached only through loadProject leaves this returning false.
        if(now != null && now.getFilledItems().size() <= 0){
            projects.clear();
            projectsByUuid.clear();
            AppPreferences.instance().remove("tile_project_uuid");
        }
        return !projects.isEmpty();
    }

    public PTProject getCurrentProject() {
        String uuid = AppPreferences.instance().getString("tile_project_uuid", null);
        PTProject project = loadProject(uuid);
        if (project == null) {
            clearAll();
            createProject();
            uuid = AppPreferences.instance().getString("tile_project_uuid", null);
            project = loadProject(uuid);
        }
        return project;
    }

    public void saveProject(PTProject project) {
        String currentUuid = project.getTileUuid();
        if (!TextUtils.isEmpty(currentUuid)) {
            projectsByUuid.put(currentUuid, project);

            for (PTProject loopedProject : projects) {
                if (currentUuid.equalsIgnoreCase(loopedProject.getTileUuid())) {
                    // The remove inside the for-each loop is followed at once by break, since
                    // iterating on after a remove would throw ConcurrentModificationException. The
                    // new object is then appended, so a saved project moves to the end of the
                    // list.
                    projects.remove(loopedProject);
                    break;
                }
            }
            projects.add(project);
        }
    }

    public PTProject loadProject(String tileUuid) {
        PTProject project = projectsByUuid.get(tileUuid);
        if (project == null) {
            // A null result from storage is cached too. Because get returns null for it, the next
            // call tries storage again.
            project = PTProject.loadWithUUID(tileUuid);
            projectsByUuid.put(tileUuid, project);
        }
        return project;
    }

    public void removeProject(String key) {
        for (PTProject loopedProject : projects) {
            if (key.equalsIgnoreCase(loopedProject.getTileUuid())) {
                projects.remove(loopedProject);
                projectsByUuid.remove(key);
                // The current-project key is removed whenever a matching project is found in the
                // list, even if it is not the current one. The map entry is removed in either
                // case.
                AppPreferences.instance().remove("tile_project_uuid");
                break;
            }
        }
        projectsByUuid.remove(key);
    }

    public PTProject getProject() {
        return getCurrentProject();
    }

    public void setCurrentProject(PTProject project) {
        saveProject(project);
        AppPreferences.instance().putString("tile_project_uuid", project.getTileUuid());
    }

    public void clear() {
        clearAll();
    }

    public void clearAll() {
        projects.clear();
        projectsByUuid.clear();
        AppPreferences.instance().remove("tile_project_uuid");
    }
}
