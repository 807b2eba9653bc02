-- Fetches the address book and prints each contact of the decoded answer.
transaction.callback = function(association, transaction, event)
  print(event.header)
  if event.result then
    for i, contact in ipairs(event.result) do
      print(contact.id, contact.name, contact.number)
    end
  else
    print(event.content)
  end
end

request.method = "GET"
request.path = "addressbook"
print("submit: " .. teles_c5.submit(association, transaction, request))
