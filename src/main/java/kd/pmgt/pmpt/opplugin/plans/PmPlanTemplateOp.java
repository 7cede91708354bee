/*
 * On submit, compares a plan template's task rows with the project stages set up for its project
 * kind. It raises a warning, not an error, listing the configured stage names that no
 * stage-bearing task row is named after. Templates without a project kind, or with isgetstage off,
 * are skipped. The configured stages come from the pmbs_prokindctrlsetting record whose
 * projectkind matches the template's, and only the first loaded record is used.
 */
package kd.pmgt.pmpt.opplugin.plans;

import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目计划模板服务端插件，提交时校验项目阶段
 **/
public class PmPlanTemplateOp extends AbstractOperationServicePlugIn {

    /**
     * Field key used both on the template's task entry and on the setting's stage entry.
     */
    private static final String ENTRY_PROJECTSTAGE = "projectstage";
    private static final String ISGETSTAGE = "isgetstage";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields the submit validator reads, including each entry row's task name and
        // project stage.
        e.getFieldKeys().add("projectkind");
        e.getFieldKeys().add("taskentry");
        e.getFieldKeys().add("taskname");
        e.getFieldKeys().add(ISGETSTAGE);
        e.getFieldKeys().add(ENTRY_PROJECTSTAGE);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                if ("submit".equals(key)) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                        DynamicObject projectKind = dataEntity.getDynamicObject("projectkind");
                        boolean isGetStage = dataEntity.getBoolean(ISGETSTAGE);
                        // Only templates that have a kind and have isgetstage set are compared.
                        if (projectKind == null || !isGetStage) {
                            continue;
                        }
                        //通过项目类型获取项目阶段
                        QFilter filter = new QFilter("projectkind", "=", projectKind.getPkValue());
                        DynamicObject[] projectstageentries = BusinessDataServiceHelper.load(
                                "pmbs_prokindctrlsetting", "projectstageentry,projectstage",
                                new QFilter[]{filter});
                        DynamicObjectCollection stageentry = null;
                        if (projectstageentries.length > 0) {
                            stageentry = projectstageentries[0].getDynamicObjectCollection("projectstageentry");
                        }
                        // If there is no setting record, or the record has no stage rows, there is
                        // nothing to compare against.
                        if (stageentry == null || stageentry.isEmpty()) {
                            continue;
                        }
                        // 获取当前任务清单分录信息
                        DynamicObjectCollection taskEntries = dataEntity.getDynamicObjectCollection("taskentry");
                        // Only task rows that carry a project stage take part.
                        Set<DynamicObject> taskStageSet = taskEntries.stream()
                                .filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE) != null)
                                .collect(Collectors.toSet());
                        // When the counts are equal the check ends here and names are not
                        // compared.
                        if (taskStageSet.size() == stageentry.size()) {
                            continue;
                        }
                        // The configured stage names are matched against task names, not against
                        // the tasks' stage references.
                        Set<String> taskNameSet = taskStageSet.stream().map(o -> o.getString("taskname")).collect(Collectors.toSet());
                        // 查询不一致的项目阶段并提示
                        Set<String> differenceSet = stageentry.stream()
                                .filter(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE) != null)
                                .map(o -> o.getDynamicObject(ENTRY_PROJECTSTAGE).getString("name"))
                                .collect(Collectors.toSet());
                        // What remains are configured stage names with no task row of that name.
                        // For example, stages Design, Build and Acceptance with stage-bearing
                        // tasks named Design and Build give counts of 3 and 2, which leaves
                        // Acceptance to report.
                        differenceSet.removeAll(taskNameSet);
                        if (differenceSet.size() > 0) {
                            StringJoiner result = new StringJoiner("\n");
                            for (String stageName : differenceSet) {
                                result.add(stageName);
                            }
                            // The warning lists one missing stage name per line.
                            addWarningMessage(extendedDataEntity, String.format(ResManager.loadKDString("此模板与对应项目分类管控设置的项目阶段不一致，是否继续提交？不一致明细如下：\n %s", "PmPlanTemplateOp_1", "pmgt-pmpt-opplugin", new Object[0]), result));
                        }
                    }
                }
            }
        });
    }

}
