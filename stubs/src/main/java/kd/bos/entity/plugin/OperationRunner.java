/*
 * Stand-in for the platform's part in one operation: reads a JSON file naming a plug-in class, the
 * bill's entity, the operation key, the current user, the records to store, the bills in a
 * workflow and the bills; runs the plug-in's events and validators on them as the platform would,
 * and prints the messages, the bills and the store as JSON.
 */
package kd.bos.entity.plugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.IWorkflowService;

public class OperationRunner {
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    public static void main(String[] args) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JsonObject output = run(JsonParser.parseString(text).getAsJsonObject());
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(output));
    }

    /** Runs the operation the input describes and gives back its messages, bills and store. */
    public static JsonObject run(JsonObject input) {
        DataStore.clear();
        RequestContext.get().setUserId(input.get("user").getAsString());
        Set<String> inWorkflow = new HashSet<>();
        if (input.has("inWorkflow")) {
            input.getAsJsonArray("inWorkflow").forEach(id -> inWorkflow.add(id.getAsString()));
        }
        ServiceFactory.register(IWorkflowService.class, inWorkflow::contains);
        if (input.has("store")) {
            for (Map.Entry<String, JsonElement> table : input.getAsJsonObject("store").entrySet()) {
                for (JsonElement record : table.getValue().getAsJsonArray()) {
                    SaveServiceHelper.save(new DynamicObject[] {toRecord(table.getKey(), record.getAsJsonObject())});
                }
            }
        }
        String entity = input.get("entity").getAsString();
        List<DynamicObject> billList = new ArrayList<>();
        for (JsonElement bill : input.getAsJsonArray("bills")) {
            billList.add(toRecord(entity, bill.getAsJsonObject()));
        }
        DynamicObject[] bills = billList.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(bills);

        String operationKey = input.get("operation").getAsString();
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Map<String, Map<String, DynamicObject>> before = DataStore.snapshot();
        try {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class
                    .forName(input.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
            plugIn.billEntityType = new MainEntityType(entity);
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            plugIn.onAddValidators(validatorArgs);
            ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
            for (int i = 0; i < bills.length; i++) {
                dataEntities[i] = new ExtendedDataEntity(bills[i]);
            }
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setOperateKey(operationKey);
                validator.setDataEntities(dataEntities);
                validator.validate();
                errors.addAll(validator.getErrors());
                warnings.addAll(validator.getWarnings());
            }
            if (errors.isEmpty()) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills));
                SaveServiceHelper.save(bills);
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills));
            }
        } catch (KDBizException ex) {
            errors.add(ex.getMessage());
            DataStore.restore(before);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("plug-in class cannot be created: " + input.get("plugin"), ex);
        }

        JsonObject output = new JsonObject();
        output.add("errors", toJson(errors));
        output.add("warnings", toJson(warnings));
        JsonArray billsJson = new JsonArray();
        for (DynamicObject bill : bills) {
            billsJson.add(toJson(bill));
        }
        output.add("bills", billsJson);
        JsonObject store = new JsonObject();
        DataStore.getRecords().forEach((name, table) -> {
            JsonArray records = new JsonArray();
            table.values().forEach(record -> records.add(toJson(record)));
            store.add(name, records);
        });
        output.add("store", store);
        return output;
    }

    /** A JSON object as a record or reference of the entity; arrays become rows named after their property. */
    static DynamicObject toRecord(String entityName, JsonObject json) {
        DynamicObject record = new DynamicObject(entityName);
        for (Map.Entry<String, JsonElement> property : json.entrySet()) {
            JsonElement value = property.getValue();
            if (value.isJsonArray()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(property.getKey());
                for (JsonElement row : value.getAsJsonArray()) {
                    rows.add(toRecord(property.getKey(), row.getAsJsonObject()));
                }
            } else if (value.isJsonObject()) {
                record.set(property.getKey(), toRecord(property.getKey(), value.getAsJsonObject()));
            } else {
                record.set(property.getKey(), toValue(value));
            }
        }
        return record;
    }

    private static Object toValue(JsonElement value) {
        if (value.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat(DATE_PATTERN).parse(text);
            } catch (ParseException ex) {
                return text;
            }
        }
        return text;
    }

    private static JsonElement toJson(List<String> messages) {
        JsonArray array = new JsonArray();
        messages.forEach(array::add);
        return array;
    }

    static JsonObject toJson(DynamicObject record) {
        return toJson(record, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** A record already being printed, such as a task that is its own source, prints as its id. */
    private static JsonObject toJson(DynamicObject record, Set<DynamicObject> printing) {
        JsonObject json = new JsonObject();
        if (!printing.add(record)) {
            json.add("id", toJsonValue(record.getPkValue(), printing));
            return json;
        }
        record.getProperties().forEach((name, value) -> json.add(name, toJsonValue(value, printing)));
        printing.remove(record);
        return json;
    }

    private static JsonElement toJsonValue(Object value, Set<DynamicObject> printing) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row, printing)));
            return rows;
        } else if (value instanceof DynamicObject) {
            return toJson((DynamicObject) value, printing);
        } else if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DATE_PATTERN).format((Date) value));
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }
}
